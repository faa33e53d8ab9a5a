/*
 * Shows the result sheet for one full exam. On creation it reads the stored username and password
 * through DbHelper and posts them, with the exam_id extra, to the full-result endpoint through
 * Volley. The JSON reply fills the text views, a pie chart of correct, wrong and empty counts, and
 * two WebViews. The same reply also builds the test-details dialog that the options menu opens,
 * sets the text the comment dialog starts with, and decides whether the answer-sheet button stays
 * usable. The request queue, credentials and exam_id set in onCreate are shared with
 * postData_Comment, so a comment can only be posted after onCreate has run. The back key and the
 * home arrow both return to the third tab of AllExam.
 */
package com.zalbedor;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ResultExamFull extends AppCompatActivity {
    /**
     * Holds the most recently parsed reply. Both the result request and the comment request
     * overwrite it, so each listener reads it only inside its own onResponse.
     */
    private JSONObject jsonObject;
    /**
     * di is reused by the connection dialog and the answer-check dialog. dialog_test stays null
     * until a successful result reply builds it, and the menu handler checks for that before
     * showing it.
     */
    private Dialog di, dialog_test, dialog_send_comment;
    private Typeface font_iransan;
    PieChart pieChart;
    private RequestQueue requestQueue;
    private StringRequest request;
    /**
     * status starts as "0" and is replaced by the server's status field only when the result can
     * be shown.
     */
    private String username, password, status = "0";
    private String exam_id;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    public boolean continue_or_stop;
    public Handler mHandler;
    DbHelper mydb;
    ProgressDialog dialog_load;
    /**
     * Copied from the result reply and forwarded to AnswerExamFull. Both stay null until that
     * reply arrives.
     */
    private String ex_test_id, ex_test_name;
    /**
     * Starts empty and is replaced by the server's test_comment field unless that field is "0".
     * The comment dialog is prefilled from it.
     */
    private String text_comment = "";
    ApiUrl apiUrl=new ApiUrl();
    /**
     * Builds the action bar title, picks an HTTP stack, loads credentials and sends the result
     * request. The progress dialog is created after the request is queued. This works because
     * Volley delivers responses on the main thread, so no callback can run before onCreate returns
     * and dialog_load exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_exam_full);
        // Forces right-to-left layout for the whole window whatever the device locale is. This
        // call is the reason the method requires API 17.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar get_actionbar = getSupportActionBar();
        font_iransan = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        // A custom TextView replaces the default title so it can use the IRANSans typeface loaded
        // above.
        TextView tv_tAcTitle = new TextView(getApplicationContext());
        tv_tAcTitle.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        tv_tAcTitle.setText("کارنامه");
        tv_tAcTitle.setTextSize(21f);
        tv_tAcTitle.setTextColor(Color.WHITE);
        tv_tAcTitle.setTypeface(font_iransan);

        // setDisplayOptions replaces every display flag with only SHOW_CUSTOM. The next line turns
        // home-as-up back on, so the back arrow appears and reaches onOptionsItemSelected as
        // android.R.id.home.
        get_actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        get_actionbar.setCustomView(tv_tAcTitle);
        get_actionbar.setDisplayHomeAsUpEnabled(true);

        // Older Android versions need an explicit TLS socket factory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // If TLSSocketFactory cannot be built, either catch falls back to a plain HurlStack,
            // so a queue is always created.
            HurlStack hurlStack = null;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack=new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack=new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        }else {
            // Every other API level uses Volley's default HTTP stack.
            requestQueue= Volley.newRequestQueue( this);
        }
        // These views are final so the response listener can write to them.
        final TextView re_date_exam = (TextView) findViewById(R.id.re_date_exam);
        final TextView re_total_time = (TextView) findViewById(R.id.re_total_time);
        final TextView answer_correct = (TextView) findViewById(R.id.re_answer_correct);
        final TextView answer_wrong = (TextView) findViewById(R.id.re_answer_wrong);
        final TextView answer_empty = (TextView) findViewById(R.id.re_answer_empty);
        final TextView result_p = (TextView) findViewById(R.id.re_res_p);
        final TextView result_n = (TextView) findViewById(R.id.re_res_n);

        mydb = new DbHelper(this);
        // Takes the username from column 1 and the password from column 2 of the row query_user
        // returns. The cursor is closed at once because only these two values are needed.
        Cursor data = mydb.query_user();
        username = data.getString(1);
        password = data.getString(2);
        data.close();
        // Sent with both requests and forwarded to AnswerExamFull. The retry dialog relaunches the
        // same intent, so this extra survives a retry.
        exam_id = getIntent().getStringExtra("exam_id");
        // Without an active connection no request is made and only the retry dialog appears.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_result, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        // The reply passes two checks: success must be "true" and show_result must
                        // be "1". If either fails, a non-cancelable alert shows the server's error
                        // text, and its only button leaves through onBackPressed.
                        if (jsonObject.getString("success").equals("true")) {
                            if (jsonObject.getString("show_result").equals("1")) {
                                status = jsonObject.getString("status");
                                re_date_exam.setText(jsonObject.getString("date_exam"));
                                re_total_time.setText(jsonObject.getString("time_answer"));
                                answer_correct.setText(jsonObject.getString("count_correct"));
                                answer_wrong.setText(jsonObject.getString("count_wrong"));
                                answer_empty.setText(jsonObject.getString("count_empty"));
                                result_p.setText(jsonObject.getString("result_p"));
                                result_n.setText(jsonObject.getString("result_n"));
                                // The counts are parsed as floats for the chart. For example, 12
                                // correct, 5 wrong and 3 empty give slices covering 60%, 25% and
                                // 15% of the circle.
                                float a = Float.parseFloat(jsonObject.getString("count_correct"));
                                float b = Float.parseFloat(jsonObject.getString("count_wrong"));
                                float c = Float.parseFloat(jsonObject.getString("count_empty"));
                                // The server's result_lessons HTML fragment is wrapped in a page
                                // that loads the bundled font from assets, right-aligns text,
                                // centres the body and draws light borders on tables.
                                String header_myfont = "" +
                                        "<html><head><style type=\"text/css\">" +
                                        "@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                                        "body,p," +
                                        "span {font-family: MyFont;font-size: medium;" +
                                        "text-align:right;}" +
                                        "table," +
                                        "th," +
                                        "td {border: 1px solid #f9f9f9;}" +
                                        "</style></head>" +
                                        "<body style='text-align:center;'>" +
                                        "<div style='text-align:center;'>";
                                String footer_myfont = "</div></body></html>";

                                String get_result_lessons = jsonObject.getString("result_lessons");
                                String myData = header_myfont + get_result_lessons + footer_myfont;
                                WebView web_v = (WebView) findViewById(R.id.wb_result);
                                web_v.loadDataWithBaseURL("", myData, "text/html", "UTF-8", "");
                                pieChart = (PieChart) findViewById(R.id.idPieChart);
                                ArrayList<Entry> barEntries = new ArrayList<>();
                                // The second argument is the x index. It ties each value to the
                                // label at the same position in theLabels and to the colour at the
                                // same position in setColors, so correct is green, wrong is red
                                // and empty is yellow.
                                barEntries.add(new Entry(a, 0));
                                barEntries.add(new Entry(b, 1));
                                barEntries.add(new Entry(c, 2));

                                ArrayList<String> theLabels = new ArrayList<String>();
                                theLabels.add("صحیح");
                                theLabels.add("نادرست");
                                theLabels.add("بدون پاسخ");

                                PieDataSet pieDataSet = new PieDataSet(barEntries, "نمرات"); // Access the Bar Entries here
                                // This chart library version pairs the label list with the data
                                // set by index, so the label order must match the entry order
                                // above.
                                PieData theData = new PieData(theLabels, pieDataSet); // Access the Labels here
                                pieChart.setData(theData);


                                pieDataSet.setValueTextSize(8f);
                                pieDataSet.setValueTypeface(font_iransan);
                                // The slices animate in along the Y axis over 3000 ms.
                                pieChart.animateY(3000);
                                pieDataSet.setColors(new int[]{Color.GREEN, Color.RED, Color.YELLOW});
                                pieChart.setCenterTextSize(16f);
                                pieChart.setCenterTextTypeface(font_iransan);
                                pieChart.setCenterText("نمودار نتیجه");
                                // An empty description removes the chart's default description
                                // text. Turning off the legend below leaves the centre text as the
                                // only title.
                                pieChart.setDescription("");

                                /////////////----------حذف پیشفرض كتابخونه-------------///////////////
                                pieChart.getLegend().setEnabled(false);
                                pieChart.setCenterTextTypeface(font_iransan);

                                // The details dialog is built here but shown only from the menu's
                                // details item. All of its fields come from this same reply.
                                dialog_test = new Dialog(ResultExamFull.this);
                                dialog_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog_test.setContentView(R.layout.dialog_show_test_full);

                                final TextView re_tid = (TextView) dialog_test.findViewById(R.id.re_tid);
                                final TextView re_tname = (TextView) dialog_test.findViewById(R.id.re_tname);
                                final TextView re_grade = (TextView) dialog_test.findViewById(R.id.re_grade);
                                final TextView re_count_lesson = (TextView) dialog_test.findViewById(R.id.re_count_lesson);
                                final TextView re_duration = (TextView) dialog_test.findViewById(R.id.re_duration);
                                final TextView re_count_q = (TextView) dialog_test.findViewById(R.id.re_count_q);

                                ImageView img_cancel = (ImageView) dialog_test.findViewById(R.id.img_di_close);
                                img_cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog_test.cancel();
                                    }
                                });

                                // The test id and name are kept in fields because both the answer
                                // button and dialog_check_answer send them to AnswerExamFull.
                                ex_test_id = jsonObject.getString("test_id");
                                ex_test_name = jsonObject.getString("test_name");

                                re_tid.setText(jsonObject.getString("test_id"));
                                re_tname.setText(jsonObject.getString("test_name"));
                                re_grade.setText(jsonObject.getString("test_grade"));
                                re_count_lesson.setText(jsonObject.getString("count_lessons"));
                                re_duration.setText(jsonObject.getString("test_duration"));
                                re_count_q.setText(jsonObject.getString("test_count_question"));

                                // Uses the same wrapper as the result page but without the table
                                // border rule, and holds the lessons list shown inside the details
                                // dialog.
                                String header_myfont_d = "" +
                                        "<html><head><style type=\"text/css\">" +
                                        "@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                                        "body,p," +
                                        "span {font-family: MyFont;font-size: medium;" +
                                        "text-align:right;}" +
                                        "</style></head>" +
                                        "<body>" +
                                        "<div style='text-align:center;'>";
                                String footer_myfont_d = "</div></body></html>";
                                String get_d_lessons = jsonObject.getString("lessons");
                                String myData_d = header_myfont_d + get_d_lessons + footer_myfont_d;
                                WebView lessons = (WebView) dialog_test.findViewById(R.id.re_lesson);
                                lessons.loadDataWithBaseURL("", myData_d, "text/html", "UTF-8", "");

                                // The value "0" means the user has no earlier comment, so the
                                // comment box stays empty.
                                if (!jsonObject.getString("test_comment").equals("0")){
                                    text_comment =   jsonObject.getString("test_comment");
                                }
                                // The button always gets its listener. When show_answer is "0", it
                                // is then disabled, its row is hidden, and the server's
                                // explanation is shown as a long toast.
                                Button btn_answer = (Button) findViewById(R.id.btn_answer);
                                btn_answer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ResultExamFull.this, AnswerExamFull.class);
                                        intent.putExtra("exam_id", exam_id);
                                        intent.putExtra("test_id", ex_test_id);
                                        intent.putExtra("test_name", ex_test_name);
                                        ResultExamFull.this.startActivity(intent);
                                    }
                                });
                                if (jsonObject.getString("show_answer").equals("0")) {
                                    btn_answer.setEnabled(false);
                                    LinearLayout ln_answer = (LinearLayout) findViewById(R.id.ln_answer);
                                    ln_answer.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), jsonObject.getString("title_show_answer"), Toast.LENGTH_LONG).show();
                                }


                            } else {
                                AlertDialog create = new AlertDialog.Builder(ResultExamFull.this).create();
                                create.setMessage(jsonObject.getString("error"));
                                create.setCancelable(false);
                                create.setButton(DialogInterface.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBackPressed();
                                    }
                                });
                                create.show();
                            }
                        } else {
                            AlertDialog create = new AlertDialog.Builder(ResultExamFull.this).create();
                            create.setMessage(jsonObject.getString("error"));
                            create.setCancelable(false);
                            create.setButton(DialogInterface.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            });
                            create.show();
                        }

                    } catch (JSONException e) {
                        // A parse failure or a missing key shows the connection toast. dialog_load
                        // is still dismissed afterwards because the dismiss call comes after the
                        // catch.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Reached after a timeout or network error, once the retry policy below has
                    // used up its attempts.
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
                    return hashMap;
                }
            };
            // Sets a 50000 ms timeout with one retry, so there are at most two attempts. With the
            // default backoff multiplier of 1, the second attempt's timeout grows to 50000 + 50000
            // × 1 = 100000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);

            // The dialog cannot be dismissed with the back key. Its negative button is the only
            // way out, and it opens AllExam on tab3 without the clear-top flag that onBackPressed
            // uses.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);

            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ResultExamFull.this, AllExam.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("gototab", "tab3");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_result_exam, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed. Details shows dialog_test only after a successful reply
        // has created it. Send comment opens a new comment dialog. Both the details and comment
        // cases then fall through to the superclass call.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.btn_details:
                if (dialog_test != null) dialog_test.show();
                break;
            case R.id.btn_send_comment:
                dialog_send_comment();

                break;


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets the fonts configured for that library
        // apply to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Opens a cancelable confirmation dialog. Confirm starts AnswerExamFull with the given exam id
     * and the stored test id and name, and leaves the dialog open. Cancel closes it.
     */
    private void dialog_check_answer(final String examid) {
        di = new Dialog(ResultExamFull.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_check_answer);

        Button btn_dialog_cancel = (Button) di.findViewById(R.id.dialog_ans_cancel);
        Button btn_dialog_confirm = (Button) di.findViewById(R.id.dialog_ans_confirm);
        btn_dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResultExamFull.this, AnswerExamFull.class);
                intent.putExtra("exam_id", examid);
                intent.putExtra("test_id", ex_test_id);
                intent.putExtra("test_name", ex_test_name);
                ResultExamFull.this.startActivity(intent);
            }
        });
        btn_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di.cancel();
            }
        });
        di.setCancelable(true);
        di.show();
    }

    private boolean isNetworkAvailable() {
        // Refreshes both fields on every call and reports true only when an active network exists
        // and is connected.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A non-cancelable dialog whose retry button finishes this activity and starts it again with
     * the same intent, so onCreate rechecks the network and resends the request.
     */
    private void dialog_connection() {
        di = new Dialog(ResultExamFull.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_dialogretry = (Button) di.findViewById(R.id.dialogwifi_btnretry);

        btn_dialogretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                ResultExamFull.this.finish();
                startActivity(intent);
            }
        });

        di.setCancelable(false);
        di.show();
    }

    /**
     * Builds a new dialog on each call, prefilled with text_comment. Send trims the text and posts
     * it only when online; otherwise it shows a toast and keeps the dialog open. The dialog cannot
     * be dismissed by back or an outside tap, only by the close icon or a successful post.
     */
    private void dialog_send_comment() {
        dialog_send_comment = new Dialog(ResultExamFull.this);
        dialog_send_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_send_comment.setContentView(R.layout.dialog_send_comment);

        Button btn_send = (Button) dialog_send_comment.findViewById(R.id.btn_send);
        EditText editText = (EditText) dialog_send_comment.findViewById(R.id.txt_comment);
        editText.setText(text_comment, TextView.BufferType.EDITABLE);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) dialog_send_comment.findViewById(R.id.txt_comment);
                String comment = editText.getText().toString().trim();

                if (isNetworkAvailable()) {
                    // Newlines become HTML breaks before sending. For example, "good\nhard" is
                    // posted as "good<br />hard".
                    String comm = comment.toString().replaceAll("\\n", "<br />");
                    postData_Comment(comm);
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView img_cancel = (ImageView) dialog_send_comment.findViewById(R.id.img_di_close);
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_send_comment.cancel();
            }
        });
        dialog_send_comment.setCancelable(false);
        dialog_send_comment.show();
    }

    /**
     * Posts the credentials, a fixed test_type of "test_full", the exam id and the comment. The
     * comment dialog closes only when success is "true". Otherwise the server message is shown and
     * the dialog stays open so the text can be edited. A parse failure is only logged, and this
     * request keeps Volley's default retry policy.
     */
    public void postData_Comment(final String comment) {

        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_send_comment, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        dialog_send_comment.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                hashMap.put("test_type", "test_full");
                hashMap.put("exam_id", exam_id);
                hashMap.put("comment", comment);
                return hashMap;
            }
        };
        // Uses the queue created in onCreate, so this method must not run before onCreate.
        requestQueue.add(request);


    }

    /**
     * Replaces the default back behaviour without calling super. It starts AllExam on tab3 with
     * FLAG_ACTIVITY_CLEAR_TOP, so if an AllExam instance is already in the task, the activities
     * above it, this one included, are finished.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ResultExamFull.this, AllExam.class);
        Bundle bundle = new Bundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bundle.putString("gototab", "tab3");
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
