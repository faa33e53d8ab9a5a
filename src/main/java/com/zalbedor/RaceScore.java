/*
 * Shows a user's race score screen and runs quiz rounds and a comment thread against a remote API.
 * onCreate reads the stored username and password from the local SQLite helper, posts them to the
 * score endpoint with Volley, and fills the counters and help HTML from the JSON reply. The run
 * dialog fetches a question, shows it in a WebView with a countdown, and posts the chosen option
 * together with the exam_id that the fetch returned. The comments dialog loads a list into the
 * inner adapter and sends new text through send_comment. All requests share one RequestQueue, the
 * request field and the dialog_load progress dialog, which each reply handler dismisses.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RaceScore extends AppCompatActivity {

    /**
     * exam_id starts as "0" and is replaced by each successful question fetch, and the answer
     * request sends its current value. status_btn_loadq_answer starts as "try" and becomes "loadq"
     * after an accepted answer. uesr_answer holds one of "a" to "d", or "n" when no option mapped.
     */
    private String username, password, exam_id="0", status_btn_loadq_answer="try", uesr_answer,avatar;
    /**
     * Created once in onCreate, and every request in this class is added to this same queue.
     */
    private RequestQueue requestQueue;
    /**
     * Overwritten by each method just before it is queued, so it only refers to the most recently
     * built request.
     */
    private StringRequest request;
    /**
     * Only the comment loader assigns this field; the other reply handlers parse into a local
     * variable instead.
     */
    private JSONObject jsonObject;
    /**
     * A new progress dialog is created after each request that shows one, and reply handlers
     * dismiss whichever instance is current when they run.
     */
    private ProgressDialog dialog_load;

    /**
     * Both are refreshed on every isNetworkAvailable call and are not read anywhere else.
     */
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;

    private TextView tv_comment,tv_count_correct,tv_count_wrong,tv_total_score,tv_status_race;
    private HtmlTextView html_help;

    /**
     * Parallel arrays filled by the comment loader, where index i of every array comes from the
     * same JSON element i.
     */
    private String[] message_comment,message_comment_admin, name_comment, date_comment, avatar_comment;

    ApiUrl apiUrl = new ApiUrl();

    Dialog di; //dialog connection
    /**
     * di_run_race is built once in onCreate and reused by every dialog_run_race call, so its views
     * keep their visibility and text between rounds. di_race_comment is rebuilt on each click.
     */
    private Dialog di_race_comment,di_run_race;
    /**
     * Taken from the run dialog in onCreate because the timer callbacks write to it without
     * looking it up again.
     */
    private TextView tvx_timer;
    /**
     * Null until timer_test first runs. Afterwards it always holds the latest timer, which the
     * answer handlers and the close button cancel or restart.
     */
    CountDownTimer countdowntimer;
    DbHelper mydb;
    Uri uri;

    /**
     * The annotation marks this method as needing API 17 or higher because View.setLayoutDirection
     * exists only from that level. The method sets right-to-left layout and a custom title, builds
     * the queue, loads credentials, prepares the run dialog, wires both buttons, and then either
     * posts the score request or shows the connection dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_score);
        //right to left show
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
//toolbar
        ActionBar actionBar = getSupportActionBar();
        // The title is a plain TextView using a font loaded from the app's assets folder, and it
        // replaces the default title text.
        Typeface myCustomFont=Typeface.createFromAsset(getAssets(),"fonts/IRANSansWeb.ttf");
        TextView textViewTitle = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textViewTitle.setLayoutParams(layoutParams);
        textViewTitle.setText("پرگاس دانستنی");
        textViewTitle.setTextSize(21);
        textViewTitle.setTextColor(Color.WHITE);
        textViewTitle.setTypeface(myCustomFont);
        // setDisplayOptions(int) replaces all display flags, so home-as-up has to be enabled after
        // it; the reverse order would clear the up arrow that onOptionsItemSelected handles.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textViewTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
//volley
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19){
            // On API 16 to 19 the queue runs on a HurlStack built with TLSSocketFactory. If
            // building the factory throws KeyManagementException or NoSuchAlgorithmException, the
            // stack trace is printed and a plain HurlStack is used, so a queue is created either
            // way.
            HurlStack hurlStack;
            try {
                hurlStack = new HurlStack(null,new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack=new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack=new HurlStack();
            }
            // The cast selects the newRequestQueue overload that takes a custom HttpStack.
            requestQueue= Volley.newRequestQueue(this,(HttpStack) hurlStack);
        }
        else {
            // All other API levels use Volley's default stack.
            requestQueue= Volley.newRequestQueue(this);
        }
//sqlite
        mydb = new DbHelper(this);
        // The username, password and avatar are copied from columns 1, 2 and 8 of the user row
        // before the cursor is closed. This has to happen before any request is queued because
        // every getParams below sends username and password.
        Cursor res=mydb.query_user();
        username=res.getString(1);
        password=res.getString(2);
        avatar=res.getString(8);
        res.close();

        // The dialog has no title bar and uses its own layout, and all question, option and timer
        // views are looked up inside it rather than in the activity layout.
        di_run_race=new Dialog(this);
        di_run_race.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_run_race.setContentView(R.layout.dialog_do_exam_race_score);
        tvx_timer=di_run_race.findViewById(R.id.tv_timer);

        //fetch data
        tv_comment=findViewById(R.id.tv_comment);
        // The score reply fills these counters, and each answer reply updates them again.
        tv_count_correct=findViewById(R.id.tv_correct);
        tv_count_wrong=findViewById(R.id.tv_wrong);
        tv_total_score=findViewById(R.id.tv_total_score);
        tv_status_race=findViewById(R.id.tv_status_race);
        html_help=findViewById(R.id.tv_help);

        //show comments dialog
        tv_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh comments dialog and reloads the list from the server.
                dialog_race_comment();
            }
        });
//run btn click to show dialog
        Button btn_run=findViewById(R.id.btn_run);
        btn_run.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click fetches a new question into the same reused run dialog.
                dialog_run_race();
            }
        });

        //check internet connection
        if(isNetworkAvailable()){
            // The score request is a POST with the stored credentials, and the reply's "success"
            // field picks one of three outcomes. "true" fills the counters and help HTML.
            // "package" shows a notice that cannot be cancelled, whose button opens Packages on
            // tab1 with the returned package_id. Any other value shows a toast.
            request=new StringRequest(Request.Method.POST, apiUrl.url_race_score_view, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if(success.equals("true")) {

                            tv_comment.setText(jsonObject.getString("count_comment"));
                            tv_count_correct.setText(jsonObject.getString("count_correct"));
                            tv_count_wrong.setText(jsonObject.getString("count_wrong"));
                            tv_total_score.setText(jsonObject.getString("total_score"));
                            tv_status_race.setText(jsonObject.getString("status_race"));
                            // HtmlTextView renders the help HTML, and HtmlResImageGetter bound to
                            // the same view supplies its images.
                            html_help.setHtml(jsonObject.getString("html_help"), new HtmlResImageGetter(html_help));

                        }else if (success.equals("package")) {
                            // Declared final so the click listener below can capture it after this
                            // handler returns.
                            final String pckid=jsonObject.getString("package_id");
                            AlertDialog dlg = new AlertDialog.Builder(RaceScore.this).create();
                            dlg.setMessage( jsonObject.getString("message"));
                            dlg.setCancelable(false);
                            dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "متوجه شدم", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(RaceScore.this, Packages.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("gototab", "tab1");
                                    bundle.putString("package_id", pckid);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                            dlg.show();
                        }else {
                            Toast.makeText(getApplicationContext(), "موردی پیدا نشد", Toast.LENGTH_LONG).show();
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This sits outside the try, so the progress dialog is closed after every
                    // success value and after a parse error.
                    dialog_load.dismiss();
                            //close progress bar
                }},new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP failure the counters keep whatever the layout showed
                    // initially.
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }){
                // Volley calls this when it builds the POST body, so it sends the field values
                // current at that moment.
                @Override
                protected Map<String,String> getParams() throws AuthFailureError {
                    HashMap<String,String> hashMap = new HashMap<>();
                    hashMap.put("username",username);
                    hashMap.put("password",password);
                    return hashMap;
                }
            };
            // The request is queued before dialog_load exists. Volley delivers replies on the main
            // thread, which onCreate occupies until it returns, so the dialog is assigned before
            // any handler can dismiss it.
            requestQueue.add(request);

            // The back key cannot close the dialog. Its negative button starts MainActivity
            // without finishing this activity, and the pending request still runs.
            dialog_load=new ProgressDialog(RaceScore.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(RaceScore.this, MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();
        }

        else {
            // Without a network nothing is requested, and the only way forward is the connection
            // dialog's retry button.
            dialog_connection();
        }
    }
    //button toolbar back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow starts MainActivity with a new intent instead of finishing this
        // screen, and every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //check internet connection
    private boolean isNetworkAvailable() {
        // Returns false both when there is no active network and when the active one is not
        // connected. Every request path in this class checks this first.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //dialog connection
    private void dialog_connection() {
        // The dialog cannot be cancelled, so retry is the only exit. Retry finishes the activity
        // and restarts it with the same intent, so onCreate runs again and rechecks the network.
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry=di.findViewById(R.id.dialogwifi_btnretry);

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

    /**
     * Collects the views of the reused dialog and installs new click listeners, which replace the
     * previous round's listeners because a view holds only one. It then posts the question request
     * and shows the dialog at once, so the loading box is visible until the reply reveals either
     * the question or a message.
     */
    private void dialog_run_race() {
        WebView wb_question=di_run_race.findViewById(R.id.wb_question); //view data
        final WebSettings wbsetting=wb_question.getSettings();
        wbsetting.setJavaScriptEnabled(true);
        final TextView txt_title_time=di_run_race.findViewById(R.id.tv_title_time);
        final TextView txt_loading=di_run_race.findViewById(R.id.txt_title_search);
        final RadioButton rb_a=di_run_race.findViewById(R.id.option_a);
        final RadioButton rb_b=di_run_race.findViewById(R.id.option_b);
        final RadioButton rb_c=di_run_race.findViewById(R.id.option_c);
        final RadioButton rb_d=di_run_race.findViewById(R.id.option_d);
        ImageView photo_x=di_run_race.findViewById(R.id.img_di_close);
        final LinearLayout lnl_timer=di_run_race.findViewById(R.id.ln_timer);
        final LinearLayout lnl_btn_load_q=di_run_race.findViewById(R.id.ln_btn_load_new);
        final Button btn_load_q=di_run_race.findViewById(R.id.btn_load_new);
        final LinearLayout lnl_answer=di_run_race.findViewById(R.id.ln_answer);
        final Button btn_answer=di_run_race.findViewById(R.id.btn_answer);
        final LinearLayout lnl_footer=di_run_race.findViewById(R.id.footer);
        final LinearLayout lnl_options=di_run_race.findViewById(R.id.ln_options);
        final ScrollView scrollView=di_run_race.findViewById(R.id.sw_layout);
        final LinearLayout lnl_load=di_run_race.findViewById(R.id.lnl_box_load);
        final ProgressBar progressBar=di_run_race.findViewById(R.id.prg_load_data);
        final RadioGroup rbtn=di_run_race.findViewById(R.id.grp_option_answer);

        // Resets the answer button on every round, because a rejected answer disables it and
        // replaces its text with message_btn.
        btn_answer.setText("ثبت پاسخ");
        btn_answer.setEnabled(true);

        // Loading the next question restores the answer row, hides this button, and reruns the
        // whole setup on the same dialog; calling show again on a dialog that is already showing
        // keeps it open.
        btn_load_q.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lnl_answer.setVisibility(LinearLayout.VISIBLE);
                lnl_btn_load_q.setVisibility(LinearLayout.GONE);
                dialog_run_race();
            }
        });

        btn_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked id is -1 when no option is selected, and findViewById then yields
                // null. The button is therefore only read inside the check below.
                int selectedId=rbtn.getCheckedRadioButtonId();
                final RadioButton radioButton=di_run_race.findViewById(selectedId);

                if (rbtn.getCheckedRadioButtonId() != -1) {
                    // The answer code comes from the option's displayed text: "1" to "4" become
                    // "a" to "d", so checking the button whose text is "3" sends answer=c. Any
                    // other text sends "n".
                    if (radioButton.getText().equals("1")) {
                        uesr_answer = "a";
                     } else if (radioButton.getText().equals("2")){
                        uesr_answer = "b";

                    } else if (radioButton.getText().equals("3")){
                        uesr_answer = "c";

                    } else if (radioButton.getText().equals("4")){
                        uesr_answer = "d";

                    }else{ uesr_answer="n";}

                    //Check internet connection
                    if (isNetworkAvailable()) {
                        // The answer request posts the credentials, uesr_answer and exam_id, and
                        // getParams reads both of the last two when Volley builds the body. On
                        // "true" the options, timer and answer rows are hidden, the load-next row
                        // is shown, the selection is cleared and the counters are updated.
                        request = new StringRequest(Request.Method.POST, apiUrl.url_race_score_answer, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String success = jsonObject.getString("success");
                                    if(success.equals("true")) {

                                        status_btn_loadq_answer = "loadq";

                                        lnl_options.setVisibility(LinearLayout.GONE);
                                        lnl_timer.setVisibility(LinearLayout.GONE);
                                        lnl_btn_load_q.setVisibility(LinearLayout.VISIBLE);
                                        lnl_answer.setVisibility(LinearLayout.GONE);

                                        btn_answer.setEnabled(true);
                                        lnl_options.setEnabled(true);

                                        rbtn.clearCheck();

                                        tv_count_correct.setText(jsonObject.getString("count_correct"));
                                        tv_count_wrong.setText(jsonObject.getString("count_wrong"));
                                        tv_total_score.setText(jsonObject.getString("total_score"));

                                        // The same timer restarts from its full length while its
                                        // row is hidden. If it runs out before the next question
                                        // loads, onFinish dismisses the run dialog.
                                        countdowntimer.cancel();
                                        countdowntimer.start();

                                    } else {
                                        // Any other success value stops the timer, shows the
                                        // server message in an alert that cannot be cancelled,
                                        // reloads the WebView with the question from this reply,
                                        // and updates the counters. The answer button is then
                                        // disabled and relabelled with message_btn, and with the
                                        // timer and load rows hidden, the close icon is left as
                                        // the way out of the round.
                                        countdowntimer.cancel();
                                        AlertDialog dlg_error = new AlertDialog.Builder(RaceScore.this).create();
                                        dlg_error.setMessage(jsonObject.getString("message"));
                                        dlg_error.setCancelable(false);
                                        dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "متوجه شدم", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dlg_error.dismiss();
                                            }
                                        });
                                        dlg_error.show();

//full question and option
                                        // get data with font url
                                        String text;
                                        // Wraps the question HTML in a style block that loads a
                                        // font from the assets folder, right-aligns text, and caps
                                        // images at the view width. The question fetch below
                                        // builds the same wrapper.
                                        text = "<html><head>"
                                                + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style>"
                                                + "</head><body>"
                                                +jsonObject.getString("question")
                                                + "</body></html>";

                                        // The encoding is given as UTF-8 so non-ASCII text in the
                                        // question renders correctly, and the base URL is left
                                        // empty.
                                        wb_question.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");
                                        tv_count_correct.setText(jsonObject.getString("count_correct"));
                                        tv_count_wrong.setText(jsonObject.getString("count_wrong"));
                                        tv_total_score.setText(jsonObject.getString("total_score"));

                                        btn_answer.setEnabled(false);
                                        lnl_options.setEnabled(false);

                                        lnl_timer.setVisibility(LinearLayout.GONE);
                                        lnl_btn_load_q.setVisibility(LinearLayout.GONE);

                                        btn_answer.setText(jsonObject.getString("message_btn"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs after either branch and after a parse error, so the
                                // progress dialog never stays open once a reply arrives.
                                dialog_load.dismiss();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog_load.dismiss();
                                Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("username", username);
                                hashMap.put("password", password);
                                hashMap.put("answer", uesr_answer);
                                hashMap.put("examid", exam_id);
                                return hashMap;
                            }
                        };
                        requestQueue.add(request);

                        // The cancel button only dismisses this dialog. The queued request is not
                        // cancelled, so its reply still updates the views when it arrives.
                        dialog_load = new ProgressDialog(RaceScore.this);
                        dialog_load.setMessage("در حال ثبت پاسخ ...");
                        dialog_load.setCancelable(false);
                        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog_load.dismiss();
                            }
                        });
                        dialog_load.show();

                    } else {
                        // Without a network the selection and the running timer are left
                        // untouched, so the user can try again.
                        Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // With nothing checked, the answer is reset to "n" and no request is sent.
                    uesr_answer="n";
                    Toast.makeText(getApplicationContext(), "لطفا یک گزینه برای پاسخ انتخاب کنید", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Check internet connection
        if (isNetworkAvailable()) {
            // The question request posts only the credentials and uses the dialog's own loading
            // box instead of dialog_load. On "true" it shows the question parts, stores exam_id,
            // starts the countdown, loads the HTML and hides the loading box. Otherwise it hides
            // the question parts and the spinner and puts the server message in the loading box.
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_score_doexam, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if(success.equals("true")) {
                            lnl_timer.setVisibility(LinearLayout.VISIBLE);
                            scrollView.setVisibility(ScrollView.VISIBLE);
                            lnl_footer.setVisibility(LinearLayout.VISIBLE);
                            lnl_options.setVisibility(LinearLayout.VISIBLE);
//full question and option
                            String question=jsonObject.getString("question");
                            // Stored before the countdown starts, so any answer sent during this
                            // round carries this exam_id.
                            exam_id=jsonObject.getString("exam_id");

                            txt_title_time.setText("زمان پاسخ دهی: " + jsonObject.getString("time") + " ثانیه ");
                            // The "time" field must be a whole number of seconds in text: "30"
                            // shows the title with 30 and starts a 30-second countdown.
                            // Integer.parseInt throws NumberFormatException, not JSONException,
                            // for other text.
                            final long time_end=Integer.parseInt(jsonObject.getString("time"));
                            timer_test(time_end);

                            lnl_answer.setVisibility(LinearLayout.VISIBLE);

                            // get data with font url
                            String text;
                            text = "<html><head>"
                                    + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style>"
                                    + "</head><body>"
                                    +question
                                    + "</body></html>";

                            wb_question.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");

                            lnl_load.setVisibility(LinearLayout.GONE);

                        } else{
                            lnl_timer.setVisibility(LinearLayout.GONE);
                            scrollView.setVisibility(ScrollView.GONE);
                            progressBar.setVisibility(ProgressBar.GONE);
                            lnl_footer.setVisibility(LinearLayout.GONE);

                            lnl_load.setVisibility(LinearLayout.VISIBLE);
                            txt_loading.setText(jsonObject.getString("message"));

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network failure the dialog shows the same hidden state as a refusal,
                    // but with a generic error text.
                    lnl_timer.setVisibility(LinearLayout.GONE);
                    scrollView.setVisibility(ScrollView.GONE);
                    progressBar.setVisibility(ProgressBar.GONE);
                    lnl_footer.setVisibility(LinearLayout.GONE);

                    lnl_load.setVisibility(LinearLayout.VISIBLE);
                    txt_loading.setText("خطایی رخ داده است!");
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    return hashMap;
                }
            };
            requestQueue.add(request);

        } else {
            // The dialog is still shown below, so without a network it reopens with whatever views
            // the previous round left visible.
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

//if click cancel test
        photo_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon can be pressed before any question has started a timer, hence the
                // null check. Cancelling stops a later onFinish from firing its toast after the
                // dialog is gone.
                if (countdowntimer != null) {
                    countdowntimer.cancel();
                }
                di_run_race.dismiss();
            }
        });

        // Back cannot close the run dialog; only the close icon or the timer's finish dismisses
        // it.
        di_run_race.setCancelable(false);
        di_run_race.show();
    }

    //for timer
    public void timer_test(long s) {

        // Converts seconds to milliseconds, so 90 gives 90000 ms counted down in 1000 ms ticks.
        long miliseconds = s * 1000;

        // A running countdown is cancelled and a new one is built for this question's time.
        if(countdowntimer !=null) {
            countdowntimer.cancel();
        }
            // start() runs the timer immediately, and the started instance is stored so other
            // handlers can cancel or restart it.
            countdowntimer = new CountDownTimer(miliseconds, 1000) {
                public void onTick(long millisUntilFinished) {

                    // Turns the remaining milliseconds into hours, minutes and seconds: 3725000 ms
                    // is 3725 s, which shows "01:02:05".
                    long seconds = millisUntilFinished / 1000;
                    long hours = seconds / 3600;
                    long minutes = (seconds % 3600) / 60;
                    seconds = seconds % 60;

                    tvx_timer.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                }

                // When time runs out the end text is written and the reused run dialog is
                // dismissed, so the next round starts from the run button.
                public void onFinish() {
                    tvx_timer.setText("پایان آزمون");
                    di_run_race.dismiss();
                    Toast.makeText(getApplicationContext(), "زمان پاسخ به سوال به پایان رسید", Toast.LENGTH_LONG).show();
                }
            }.start();
    }

    /**
     * Rebuilds the comments dialog on each call, starts loading the list, wires send and close,
     * and shows the dialog, which back cannot dismiss.
     */
    private void dialog_race_comment() {
        di_race_comment = new Dialog(this);
        di_race_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_comment.setContentView(R.layout.dialog_comment_race_main);
        final EditText et_comment=di_race_comment.findViewById(R.id.txt_comment);
        final ImageButton btn_send=di_race_comment.findViewById(R.id.btn_send_comment);
        final TextView close_dialog=di_race_comment.findViewById(R.id.tv_close_dialog);
        final LinearLayout lnl_load=di_race_comment.findViewById(R.id.lnl_box_load);
        final ListView listView=di_race_comment.findViewById(R.id.list_cm);

        //Check internet connection
        if (isNetworkAvailable()) {
            // The reply must contain a "response_race_comment" array. If element 0's
            // message_comment is "false", a toast is shown and the dialog closes. Otherwise every
            // element is copied into the five parallel arrays and handed to the adapter.
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_score_load_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response_race_comment");
                        int count = jsonArray.length();

                        // Only the first element is checked for the failure marker. An empty array
                        // makes getJSONObject(0) throw JSONException, so only the loading box is
                        // hidden.
                        JSONObject JO = jsonArray.getJSONObject(0);
                        String success = JO.getString("message_comment");
                        if(!success.equals("false")) {

                            message_comment = new String[count];
                            message_comment_admin = new String[count];
                            name_comment = new String[count];
                            date_comment = new String[count];
                            avatar_comment = new String[count];

                            // With three elements each array has length 3, and slot i in all five
                            // arrays comes from element i, so the adapter reads one comment per
                            // position.
                            for (int i = 0; i < count; i++) {
                                JO = jsonArray.getJSONObject(i);
                                message_comment[i] = JO.getString("message_comment");
                                message_comment_admin[i] = JO.getString("message_comment_admin");
                                name_comment[i] = JO.getString("name_comment");
                                date_comment[i] = JO.getString("date_comment");
                                avatar_comment[i]=JO.getString("img_avatar");
                            }
                            CustomListComment customList = new CustomListComment(RaceScore.this,  message_comment,  message_comment_admin, name_comment, date_comment,avatar_comment);
                            listView.setAdapter(customList);

                        } else {
                            Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                            di_race_comment.dismiss();
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    // The loading box is hidden on every path through this handler, including a
                    // parse error.
                    lnl_load.setVisibility(LinearLayout.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    lnl_load.setVisibility(LinearLayout.GONE);
                    Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    return hashMap;
                }
            };
            requestQueue.add(request);

        } else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

//send comment
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment=et_comment.getText().toString();
                // Only an empty field is rejected; any other text, including spaces alone, is
                // sent.
                if (comment.length()>0) {
                    send_comment(comment);
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا متن دیدگاه را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });
//close dialog comment main
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_race_comment.dismiss();
            }
        });
        di_race_comment.setCancelable(false);
        di_race_comment.show();
    }

    /**
     * Posts the credentials and the comment text. On "true" it closes the comments dialog and
     * shows the server message in an alert; otherwise it shows that message as a toast. Every
     * reply path and the error path dismiss dialog_load.
     */
    public void send_comment(final String comment) {

        //Check internet connection
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_score_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if(success.equals("true")) {
                            //close dialog comment main
                             di_race_comment.dismiss();

                            // show message success after send msg
                            AlertDialog dlg_error = new AlertDialog.Builder(RaceScore.this).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dlg_error.dismiss();
                                }
                            });
                            dlg_error.show();

                            } else {
                                dialog_load.dismiss();
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                            }
                        dialog_load.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog_load.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("comment", comment);
                    return hashMap;
                }
            };
            requestQueue.add(request);

            // This progress dialog has no button and cannot be cancelled, so the screen waits for
            // a reply or an error before the user can continue.
            dialog_load = new ProgressDialog(RaceScore.this);
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            dialog_load.show();

        } else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one list row per comment from the parallel arrays. The date array is passed to the
     * superclass, so its length sets the row count, and the other four arrays must be at least as
     * long.
     */
    class CustomListComment extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_message_comment,arr_message_comment_admin,arr_name_message, arr_date_message, arr_avatar;

        public CustomListComment(Activity context, String[] arr_message_comment, String[] arr_message_comment_admin,String[] arr_name_message, String[] arr_date_message,String[]  avatar_comment) {
            super(context, R.layout.comment_test_right, arr_date_message);
            this.context = context;
            this.arr_message_comment = arr_message_comment;
            this.arr_message_comment_admin = arr_message_comment_admin;
            this.arr_date_message = arr_date_message;
            this.arr_name_message = arr_name_message;
            this.arr_avatar=avatar_comment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = context.getLayoutInflater();

            // Each call inflates a new row instead of reusing convertView.
            View rowView = layoutInflater.inflate(R.layout.comment_test_right, null, true);

            ImageView ivAvatar = rowView.findViewById(R.id.avatar);
            TextView tvName = rowView.findViewById(R.id.name);
            TextView tvDate = rowView.findViewById(R.id.date_comment);
            TextView tvMsg = rowView.findViewById(R.id.message_body);

            // Picasso loads the avatar address asynchronously into the row's image view.
            Picasso.with(getApplicationContext()).load(arr_avatar[position]).into(ivAvatar);
            // The comment text goes through Html.fromHtml, so HTML tags in it render as styled
            // text rather than raw markup.
            tvMsg.setText(Html.fromHtml(arr_message_comment[position]));
            tvDate.setText(arr_date_message[position]);
            tvName.setText(arr_name_message[position]);

//show admin reply if there is one
            if (!arr_message_comment_admin[position].equals("n")) {
                // The value "n" marks a comment without an admin reply. Any other value makes the
                // admin box visible with that text rendered from HTML.
                LinearLayout lnl_admin_comment=rowView.findViewById(R.id.ln_admin_answer);
                TextView txt_admin_comment=rowView.findViewById(R.id.message_body_admin);

                lnl_admin_comment.setVisibility(LinearLayout.VISIBLE);
                txt_admin_comment.setText(Html.fromHtml(arr_message_comment_admin[position]));
            }
            return rowView;
        }
    }
}
