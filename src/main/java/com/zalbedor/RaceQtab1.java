/*
 * Shows the current race question's details to a signed-in user and lets them open the question,
 * send one answer, and read or post comments, all through form-encoded POST requests on one Volley
 * queue. onCreateView reads stored credentials, asks the server for today's race, and fills the
 * labels. That response also sets race_id and q_number; the question, answer and comment requests
 * only become reachable after it succeeds, because their click listeners are attached there. A
 * Handler-posted runnable counts down to the start time and then enables the run button. A
 * CountDownTimer inside the question dialog limits the answering window. The request, jsonObject
 * and dialog_load fields are shared and reassigned by each request method.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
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
 * Every step calls getActivity(), so the methods here only work while the fragment is attached to
 * an activity.
 */
public class RaceQtab1 extends Fragment {
    /**
     * Supplies the endpoint URL fields that each request below posts to.
     */
    ApiUrl apiUrl = new ApiUrl();

    /**
     * ln_timer holds the countdown views and is hidden once the race opens; ln_comment is the
     * comments link, shown only when the server reports comments.
     */
    private LinearLayout ln_timer, ln_comment;
    private TextView tv_days, tv_hour, tv_minute, tv_second;
    /**
     * Replaced by the server's start_time before countDownStart runs. It is parsed with
     * DATE_FORMAT through SimpleDateFormat, which uses the device's default time zone.
     */
    private String EVENT_DATE_TIME = "2020-02-02 21:00:00";
    private String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The countdown runnable reposts itself on this handler once a second. onStop and onStart
     * remove and repost it there.
     */
    private Handler handler = new Handler();
    /**
     * Null until countDownStart builds it, and set back to null when the countdown reaches the
     * event. onStart tests it to decide whether to resume ticking.
     */
    private Runnable runnable;
    private Typeface font_iransans;
    private TextView tv_award, tv_lesson, tv_subject, tv_levelq, tv_time, tv_comment;
    private Button btn_run;
    /**
     * Held in fields so later callbacks can dismiss them: a successful answer closes di_run_race,
     * and a successful comment closes di_race_comment and di_details_race if they exist.
     */
    private Dialog di, di_run_race, di_details_race, di_race_comment;
    /**
     * Overwritten by every request method before it is queued. The queue keeps its own reference,
     * so replacing the field does not cancel a request already sent.
     */
    private StringRequest request;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private RequestQueue requestQueue;
    /**
     * Written only by the comment-loading callback; the other callbacks parse into a local of the
     * same name.
     */
    private JSONObject jsonObject;
    /**
     * Parallel arrays: index i of each holds one comment, and CustomListComment reads them by the
     * same position.
     */
    private String[] message_comment, name_comment, date_comment;
    private String[] avatar_comment;
    /**
     * lim_ans starts at 20 to match the 20-second window at the start of a question during which
     * sending is blocked. It counts down once per timer tick and starts again at 20 with each question.
     */
    private int counter_time = 0, counter_time_limit = 0, count_comment = 0, lim_ans = 20;
    /**
     * Source of the stored credentials read once in onCreateView.
     */
    DbHelper mydb;
    /**
     * username and password go into every request body. q_number and race_id stay null until the
     * race-today response succeeds.
     */
    private String username, password, q_number, race_id;
    /**
     * Replaced by each request that shows progress. A callback dismisses whichever progress dialog
     * is current when it runs.
     */
    ProgressDialog dialog_load;

    /**
     * The annotation is needed because this method can lead to dialog_race_comment, which calls
     * setLayoutDirection, an API 17 method.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.race_run, container, false);
        // Keeps the display awake while this activity's window is showing, so the screen doesn't
        // sleep during the countdown or while answering.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On API 16 through 19, the queue is built on a HurlStack that wraps TLSSocketFactory. If
        // that factory throws while being built, a plain HurlStack is used instead, so a queue
        // always exists. Every other version uses Volley's default stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= 19) {
            HttpStack stack = null;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            this.requestQueue = Volley.newRequestQueue(getActivity(), stack);
        } else {
            this.requestQueue = Volley.newRequestQueue(getActivity());
        }
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        mydb = new DbHelper(getActivity());
        // Columns 1 and 2 of the query_user cursor are taken as username and password. The cursor
        // is closed right after reading.
        Cursor res = mydb.query_user();
        this.username = res.getString(1);
        this.password = res.getString(2);
        res.close();

        ln_timer = (LinearLayout) view.findViewById(R.id.ln_timer);
        tv_days = (TextView) view.findViewById(R.id.tv_timer_date);
        tv_hour = (TextView) view.findViewById(R.id.tv_timer_hour);
        tv_minute = (TextView) view.findViewById(R.id.tv_timer_minutes);
        tv_second = (TextView) view.findViewById(R.id.tv_timer_seconds);

        tv_award = (TextView) view.findViewById(R.id.tv_award);
        tv_lesson = (TextView) view.findViewById(R.id.tv_lesson);
        tv_subject = (TextView) view.findViewById(R.id.tv_subject);
        tv_levelq = (TextView) view.findViewById(R.id.tv_levelq);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        btn_run = (Button) view.findViewById(R.id.btn_run);

        ln_comment = (LinearLayout) view.findViewById(R.id.ln_comment);
        tv_comment = (TextView) view.findViewById(R.id.tv_comment);


        // When offline, only the connection dialog appears. No request is sent and the run button
        // gets no click listener.
        if (isNetworkAvailable()) {
            // The server's "success" field selects one of three branches: "true" fills the screen,
            // "package" offers a package, and any other value shows the server's message as a
            // toast.
            request = new StringRequest(StringRequest.Method.POST, apiUrl.url_race_today_q, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            tv_award.setText(Html.fromHtml(" جایزه امروز <br> " + jsonObject.getString("award")));
                            tv_time.setText(" زمان پاسخ دهی : " + jsonObject.getString("time") + " دقیقه ");
                            tv_lesson.setText(" نام درس: " + jsonObject.getString("lesson"));
                            tv_subject.setText(" موضوع: " + jsonObject.getString("subject"));
                            tv_subject.setText(" موضوع: " + jsonObject.getString("subject"));
                            tv_levelq.setText(" درجه سختی سوال: " + jsonObject.getString("level_q"));
                            // Comes as a string and is parsed to an int. A value above zero makes
                            // the comments link appear below.
                            count_comment = Integer.parseInt(jsonObject.getString("count_comment"));
                            // Both values are kept for the question, answer and comment requests
                            // that follow.
                            q_number = jsonObject.getString("q_number");
                            race_id = jsonObject.getString("race_id");

                            // Both stamps are in seconds, so now is also converted to seconds. For
                            // example, start 1000, finish 1600 and now 1200 falls inside the
                            // window and enables the button at once.
                            long stamp_start_time = Integer.parseInt(jsonObject.getString("stamp_start_time"));
                            long stamp_finish_time = Integer.parseInt(jsonObject.getString("stamp_finish_time"));
                            long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                            // A "1" means the shown question belongs to the next day. The timer
                            // and run button are hidden and the award label is replaced, while
                            // later lines may still change the hidden button.
                            if (jsonObject.getString("status_q_tomorrow").equals("1")) {
                                ln_timer.setVisibility(View.GONE);
                                btn_run.setVisibility(View.GONE);
                                tv_award.setText(Html.fromHtml(" جایزه فردا <br> " + jsonObject.getString("award")));
                            }

                            if (count_comment > 0) {
                                ln_comment.setVisibility(View.VISIBLE);
                                tv_comment.setText(" " + count_comment + " دیدگاه ثبت شده است ");
                                ln_comment.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog_race_comment(q_number);
                                    }
                                });
                            }

                            // Both comparisons are strict, so a now equal to the start or finish
                            // second falls into the else branch.
                            if (stamp_start_time < now && stamp_finish_time > now) {
                                ln_timer.setVisibility(View.GONE);
                                btn_run.setEnabled(true);
                                btn_run.setText("شروع کن");
                            } else {
                                // Outside the window, a user who already answered gets a disabled
                                // button. Otherwise the server's button title is shown and a
                                // countdown to start_time begins.
                                if (jsonObject.getString("check_answer_race").equals("1")) {
                                    btn_run.setBackgroundResource(R.drawable.bottom_disable);
                                    btn_run.setText("قبلا شرکت کرده اید");
                                    btn_run.setEnabled(false);
                                } else {
                                    btn_run.setBackgroundResource(R.drawable.bottom_disable);
                                    btn_run.setText(jsonObject.getString("title_button"));
                                    // start_time must match DATE_FORMAT. If it fails to parse, the
                                    // runnable's catch swallows the error, and because it has
                                    // already rescheduled itself it tries again every second.
                                    EVENT_DATE_TIME = jsonObject.getString("start_time");
                                    countDownStart();
                                }
                            }
                            // Repeated after the window check because, inside the open window, the
                            // first branch enabled the button. This second check disables it again
                            // for a user who already answered.
                            if (jsonObject.getString("check_answer_race").equals("1")) {
                                btn_run.setBackgroundResource(R.drawable.bottom_disable);
                                btn_run.setText("قبلا شرکت کرده اید");
                                btn_run.setEnabled(false);
                            }
                            // Attached whenever the response succeeds. A disabled button delivers
                            // no clicks, so the question dialog only opens once the button is
                            // enabled.
                            btn_run.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog_run_race();
                                }
                            });
                        } else if (jsonObject.getString("success").equals("package")) {
                            final String pckid = jsonObject.getString("package_id");
                            final AlertDialog dlg_error = new AlertDialog.Builder(getActivity()).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(DialogInterface.BUTTON_NEUTRAL, "متوجه شدم", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent int_package = new Intent(getActivity(), Packages.class);
                                    Bundle b = new Bundle();
                                    b.putString("gototab", "tab1");
                                    b.putString("package_id", pckid);
                                    int_package.putExtras(b);
                                    startActivity(int_package);
                                }
                            });
                            dlg_error.show();
                        } else {
                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after the try/catch, so the loading dialog also closes when the
                    // response is not valid JSON.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                // On a network error the loading dialog is dismissed and an error toast is
                // shown.
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                // Sent as a form-encoded body. The fixed date value "today" selects the current
                // race.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("date", "today");
                    return params;
                }
            };
            requestQueue.add(request);
            // Created after the request is queued, yet before any callback can use it: Volley
            // delivers responses on the main thread, which only happens after this method returns.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            // This button only closes the dialog. The request keeps running, and its callback
            // still fills the views when it arrives.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بستن", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
        return view;
    }

    /**
     * Builds a runnable that recomputes the time left until EVENT_DATE_TIME every second and
     * writes it as two-digit days, hours, minutes and seconds. Once the event time has passed, it
     * hides the timer, enables the run button and stops.
     */
    private void countDownStart() {
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Rescheduled first, so an exception later in this tick cannot break the
                    // chain. The end branch removes this pending post again.
                    handler.postDelayed(this, 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    Date event_date = sdf.parse(EVENT_DATE_TIME);
                    Date current_date = new Date();

                    // Counts down while the current time is not after the event, so an exact match
                    // shows all zeros before the next tick ends it.
                    if (!current_date.after(event_date)) {
                        long diff = event_date.getTime() - current_date.getTime();
                        // Each unit is taken from the whole difference and reduced by the next
                        // larger unit. For a diff of 90,061,000 ms: days 1, hours 25 % 24 = 1,
                        // minutes 1501 % 60 = 1, seconds 90061 % 60 = 1. %02d only sets a minimum
                        // width, so 100 days prints as 100.
                        long days = diff / (24 * 60 * 60 * 1000);
                        long hours = diff / (60 * 60 * 1000) % 24;
                        long minutes = diff / (60 * 1000) % 60;
                        long seconds = diff / 1000 % 60;


                        tv_days.setText(String.format("%02d", days));
                        tv_hour.setText(String.format("%02d", hours));
                        tv_minute.setText(String.format("%02d", minutes));
                        tv_second.setText(String.format("%02d", seconds));

                    } else {
                        ln_timer.setVisibility(View.GONE);
                        btn_run.setEnabled(true);
                        btn_run.setText("شروع کنید");
                        // Cancels the post queued at the start of this same run. Setting the field
                        // to null keeps onStart from restarting a finished countdown.
                        handler.removeCallbacks(runnable);
                        runnable = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The first tick runs as soon as the main looper gets to it, so the timer fills in without
        // waiting a second.
        handler.postDelayed(runnable, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the per-second ticks while the fragment is not visible. onStart reposts them.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // runnable is null before a countdown exists and after it ends. Removing before posting
        // keeps a single chain running; two chains would each repost and tick twice per second.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    /**
     * True only when there is an active network that reports itself connected. It says nothing
     * about whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Opens the question dialog with its loading box visible and requests the question for
     * race_id. On success, it renders the question, starts the answer timer and wires the send
     * button. On any failure, it replaces the spinner with a message and the close link.
     */
    private void dialog_run_race() {
        di_run_race = new Dialog(getActivity());
        di_run_race.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_run_race.setContentView(R.layout.dialog_race_question);
        final ProgressBar pg_timer = (ProgressBar) di_run_race.findViewById(R.id.status_timer);
        final WebView wb_question = (WebView) di_run_race.findViewById(R.id.wb_question);
        // Enabled so that scripts inside the server-supplied question HTML can run in this view.
        wb_question.getSettings().setJavaScriptEnabled(true);
        final EditText txt_answer = (EditText) di_run_race.findViewById(R.id.txt_answer);
        final ImageButton btn_send_answer = (ImageButton) di_run_race.findViewById(R.id.btn_send_answer);
        final TextView tv_title_time = (TextView) di_run_race.findViewById(R.id.tv_title_time);
        final TextView tv_title_loading = (TextView) di_run_race.findViewById(R.id.txt_title_search);
        final TextView tv_close_dialog = (TextView) di_run_race.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_status = (LinearLayout) di_run_race.findViewById(R.id.ln_status);
        final LinearLayout ln_close = (LinearLayout) di_run_race.findViewById(R.id.ln_close);
        final LinearLayout ln_loading = (LinearLayout) di_run_race.findViewById(R.id.lnl_box_load);
        final ProgressBar prg_loading = (ProgressBar) di_run_race.findViewById(R.id.prg_load_data);

        // When offline, a toast is shown and the dialog still opens, but no request is sent.
        if (isNetworkAvailable()) {
            request = new StringRequest(StringRequest.Method.POST, apiUrl.url_race_load_q, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            ln_status.setVisibility(View.VISIBLE);
                            String question = jsonObject.getString("question");
                            tv_title_time.setText("زمان پاسخ دهی: " + jsonObject.getString("time") + " دقیقه ");
                            // The server gives minutes, and this converts them to milliseconds: a
                            // time of "3" gives 180,000.
                            final int time_race = Integer.parseInt(jsonObject.getString("time")) * 60 * 1000;
                            // Both counters are fields shared across openings, so they are reset
                            // for each new question.
                            counter_time = 0;
                            lim_ans = 20;
                            // The number of seconds left at the moment sending unlocks. For
                            // 180,000 ms it is (180,000 − 20,000) / 1000 = 160.
                            final int lim_all = ((time_race) - 20000) / 1000; //20 second lim send ans
                            pg_timer.setProgress(counter_time);
                            // Ticks once a second over the whole answer time. Sending stays
                            // disabled while the remaining seconds exceed lim_all. With 180
                            // seconds: at counter 19, 161 remain and sending is still locked; at
                            // counter 20, 160 remain and the send button turns on.
                            final CountDownTimer timer = new CountDownTimer(time_race, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    counter_time++;
                                    lim_ans--;
                                    // Integer percentage of seconds elapsed, so 90 of 180 ticks
                                    // shows 50.
                                    pg_timer.setProgress(counter_time * 100 / (time_race / 1000));
                                    tv_title_time.setText("زمان پاسخ دهی: " + (time_race / 1000 - counter_time) + " ثانیه ");
                                    if (lim_all < (time_race / 1000 - counter_time)) {
                                        tv_title_time.setText(lim_ans + " ثانیه تا زمان ارسال پاسخ");
                                        btn_send_answer.setEnabled(false);
                                    } else {
                                        tv_title_time.setText("زمان پاسخ دهی: " + (time_race / 1000 - counter_time) + " ثانیه ");
                                        btn_send_answer.setEnabled(true);
                                    }
                                }

                                // Fills the bar and closes the dialog, which also fires the
                                // dismiss listener. The run button is disabled so the question
                                // cannot be reopened from this screen.
                                public void onFinish() {
                                    counter_time++;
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
                            String page = "<html>" +
                                    "<head>" +
                                    "<style type=\"text/css\">" +
                                    "@font-face {" +
                                    "font-family: MyFont;" +
                                    "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")" +
                                    "}" +
                                    "body,p,span,div {" +
                                    "font-family: MyFont !important;" +
                                    "font-size: medium;" +
                                    "text-align:right;" +
                                    "}" +
                                    "img {" +
                                    "max-width: 100% !important;" +
                                    "height: auto;" +
                                    "}" +
                                    "</style>" +
                                    "</head>" +
                                    "<body>" +
                                    question +
                                    "</body>" +
                                    "</html>";
                            wb_question.loadDataWithBaseURL("", page, "text/html", "UTF-8", "");

                            // Rejects only an empty field. The text is not trimmed, so an answer
                            // of only spaces is still sent.
                            btn_send_answer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String answer = txt_answer.getText().toString();
                                    if (answer.length() > 0) {
                                        answer_race(answer);
                                    } else {
                                        Toast.makeText(getActivity(), "لطفا پاسخ را وارد نمایید", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // The loading box is hidden only on success. The failure branches keep
                            // it and swap the spinner for a message and the close link.
                            ln_loading.setVisibility(View.GONE);
                        } else {
                            ln_status.setVisibility(View.GONE);
                            prg_loading.setVisibility(View.GONE);
                            ln_close.setVisibility(View.VISIBLE);
                            tv_title_loading.setText(jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ln_status.setVisibility(View.GONE);
                        prg_loading.setVisibility(View.GONE);
                        ln_close.setVisibility(View.VISIBLE);
                        tv_title_loading.setText("خطایی رخ داده است!");
                    }
                }
            }, new Response.ErrorListener() {
                // On a network error an error message and the close link replace the spinner.
                @Override
                public void onErrorResponse(VolleyError error) {
                    ln_status.setVisibility(View.GONE);
                    prg_loading.setVisibility(View.GONE);
                    ln_close.setVisibility(View.VISIBLE);
                    tv_title_loading.setText("خطایی رخ داده است!");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("race_id", race_id);
                    return params;
                }
            };
            requestQueue.add(request);
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

        // Dismissing also cancels the timer through the dismiss listener, once a successful
        // response has set that listener.
        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_run_race.dismiss();
            }
        });

        // Back presses and outside taps don't close it. Only the close link, the timer's end or a
        // successful answer do.
        di_run_race.setCancelable(false);
        di_run_race.show();
    }

    /**
     * Sends the typed answer for race_id. On success, it shows a toast and closes the question
     * dialog, which stops its timer. On an unsuccessful response, the dialog stays open, so the
     * user can send again while time remains.
     */
    public void answer_race(final String answer) {
        if (isNetworkAvailable()) {
            request = new StringRequest(StringRequest.Method.POST, apiUrl.url_race_reg_answer, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            Toast.makeText(getActivity(), "پاسخ شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();
                            di_run_race.dismiss();
                        } else {
                            Toast.makeText(getActivity(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                        // Inside the try, so a response that isn't valid JSON leaves the progress
                        // dialog up until its cancel button is pressed.
                        dialog_load.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("answer", answer);
                    params.put("race_id", race_id);
                    return params;
                }
            };
            // Volley's DefaultRetryPolicy with a 50,000 ms timeout, one retry and a multiplier of
            // 1.0. The first attempt may wait 50 s, and the retry's timeout grows by 50,000 × 1.0
            // to 100 s.
            request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
            requestQueue.add(request);
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت  برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog can't be cancelled, so retry is its only exit. Retry finishes the activity and
     * starts it again with the same intent, so onCreateView runs its network check again.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button ok = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mIntent = getActivity().getIntent();
                getActivity().finish();
                startActivity(mIntent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Required because setLayoutDirection, used below to lay the dialog out right to left, is an
     * API 17 method.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void dialog_race_comment(final String q_number) {
        di_race_comment = new Dialog(getActivity());
        di_race_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_comment.setContentView(R.layout.dialog_comment_race_main);
        di_race_comment.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        final EditText txt_comment = (EditText) di_race_comment.findViewById(R.id.txt_comment);
        final ImageButton btn_send_comment = (ImageButton) di_race_comment.findViewById(R.id.btn_send_comment);
        final TextView tv_close_dialog = (TextView) di_race_comment.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_loading = (LinearLayout) di_race_comment.findViewById(R.id.lnl_box_load);
        final ListView list_comment = (ListView) di_race_comment.findViewById(R.id.list_cm);
        Toast.makeText(getActivity(), race_id + "==", Toast.LENGTH_LONG).show();
        if (isNetworkAvailable()) {
            // Loads the comment list for race_id into the parallel arrays and shows it through
            // CustomListComment.
            request = new StringRequest(StringRequest.Method.POST, apiUrl.url_race_load_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response_race_comment");
                        int length = jsonArray.length();
                        // A first element whose message_comment is "false" means there is nothing
                        // to show, so an error toast appears and the dialog closes. An empty array
                        // makes getJSONObject(0) throw, and the catch below handles that.
                        if (!jsonArray.getJSONObject(0).getString("message_comment").equals("false")) {
                            message_comment = new String[length];
                            name_comment = new String[length];
                            date_comment = new String[length];

                            avatar_comment = new String[length];
                            // Each array gets the field at the same index from one comment object,
                            // which keeps all four aligned by position.
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                message_comment[i] = jsonObject.getString("message_comment");
                                name_comment[i] = jsonObject.getString("name_comment");
                                date_comment[i] = jsonObject.getString("date_comment");
                                avatar_comment[i] = jsonObject.getString("img_avatar");
                            }
                            CustomListComment customListAdapter = new CustomListComment(getActivity(), message_comment, name_comment, date_comment, avatar_comment);
                            list_comment.setAdapter(customListAdapter);
                        } else {
                            Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                            di_race_comment.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both a parsed and an unparsable response, so the loading box
                    // never stays over the list.
                    ln_loading.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("race_id", race_id);
                    return params;
                }
            };
            requestQueue.add(request);
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
        // Only non-empty text is sent. q_number is passed on to send_comment, while the request
        // body there carries race_id.
        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = txt_comment.getText().toString();
                if (comment.length() > 0) {
                    send_comment(q_number, comment);
                } else {
                    Toast.makeText(getActivity(), "لطفا متن دیدگاه را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The dialog cannot be cancelled, so this link, a failed load, or a successful send are
        // the only ways it closes.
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
     * Posts a comment for race_id and shows a progress dialog until a callback closes it. On
     * success, a modal message appears, and its button also closes any open comment or details
     * dialog.
     */
    public void send_comment(final String q_number, final String comment) {
        if (isNetworkAvailable()) {
            request = new StringRequest(StringRequest.Method.POST, apiUrl.url_race_sebd_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            final AlertDialog dlg_error = new AlertDialog.Builder(getActivity()).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dlg_error.dismiss();
                                    // These dialogs only exist if they have been created, so each
                                    // is checked for null before dismissing.
                                    if (di_race_comment != null) {
                                        di_race_comment.dismiss();
                                    }
                                    if (di_details_race != null) {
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
                    // Runs after both parsed and unparsable responses. It has no cancel button;
                    // the error listener closes it too.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("comment", comment);
                    params.put("race_id", race_id);
                    return params;
                }
            };
            requestQueue.add(request);
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            dialog_load.show();
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows one comment per row. The row count comes from the date array, so all four arrays must
     * have at least that many entries.
     */
    class CustomListComment extends ArrayAdapter<String> {
        private String[] arr_message_comment;
        private String[] arr_name_message;
        private String[] arr_date_message;
        private String[] arr_avatar;
        private Activity context;

        public CustomListComment(Activity context, String[] arr_message_comment, String[] arr_name_message, String[] arr_date_message, String[] arr_avatar) {
            // The layout id passed to ArrayAdapter is not used for rows, because getView inflates
            // its own layout. Passing the date array sets getCount to its length.
            super(context, R.layout.dialog_ticket_list_main, arr_date_message);
            this.context = context;
            this.arr_message_comment = arr_message_comment;
            this.arr_date_message = arr_date_message;
            this.arr_name_message = arr_name_message;
            this.arr_avatar = arr_avatar;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated for every position and is filled from the arrays at that
            // index.
            View listViewItem = inflater.inflate(R.layout.comment_test, null, true);
            ImageView avatar = (ImageView) listViewItem.findViewById(R.id.avatar);
            TextView name = (TextView) listViewItem.findViewById(R.id.name);
            TextView date = (TextView) listViewItem.findViewById(R.id.date_comment);
            TextView message = (TextView) listViewItem.findViewById(R.id.message_body);

            // Picasso fetches the avatar URL in the background and sets it on the ImageView when
            // it arrives.
            Picasso.with(getActivity()).load(arr_avatar[position]).into((avatar)); // image load avatar

            // The comment text is rendered as HTML, so markup in it is shown as formatting.
            message.setText(Html.fromHtml(arr_message_comment[position]));
            date.setText(arr_date_message[position]);
            name.setText(arr_name_message[position]);

            return listViewItem;
        }
    }
}
