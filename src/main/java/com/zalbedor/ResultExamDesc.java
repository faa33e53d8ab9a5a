/*
 * Shows the graded result of a descriptive exam. onCreate posts the stored username and password
 * with the exam_id extra to the result endpoint. The response fills the date, score and time
 * fields, a WebView of correction HTML and a details dialog, and while the server allows it, a
 * timed panel for uploading an answer image. Picking an image runs through galleryIntent,
 * onActivityResult and uploadImage, which sends the picture as Base64 JPEG and restarts the
 * activity on success. The options menu opens the details dialog or dialogs that post a comment or
 * a score objection. All requests share one Volley queue and the request, jsonObject and
 * progress-dialog fields.
 */
package com.zalbedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ResultExamDesc extends AppCompatActivity {

    /**
     * Loaded in onCreate and used only for the custom action bar title; the WebView page names the
     * same asset file in its own CSS.
     */
    private Typeface font_iransan;
    /**
     * Taken from the launching intent's extras. exam_id goes into every request, the other four
     * are forwarded to AnswerExamDesc, and type_test also controls the up arrow and the loading
     * dialog's back action.
     */
    private String exam_id, test_id, test_name, type_test, lesson;
    /**
     * dialog_test is built only when a result response with show_result "1" arrives, so it stays
     * null until then. The other two are rebuilt each time their menu item is chosen, and the
     * listeners in the post methods dismiss whichever instance the field holds.
     */
    private Dialog dialog_test, dialog_send_comment, dialog_send_object_test;
    /**
     * Holds the last parsed server response. The result load and both post methods overwrite it;
     * uploadImage parses into its own local instead.
     */
    private JSONObject jsonObject;
    /**
     * Prefill texts for the comment and objection dialogs. The first two start empty and take the
     * server's value only when it is not "0", so "0" leaves the box empty. text_objection_answer
     * is stored as is, "0" included, and the objection dialog branches on that value.
     */
    private String text_comment = "", text_objection = "", text_objection_answer = "";
    private WebView wb_correcting;
    /**
     * Each sender assigns a new request here just before queuing it, so the field always refers to
     * the most recently queued request.
     */
    private StringRequest request;
    /**
     * Read from the local user row in onCreate and sent as form fields with every request this
     * activity makes.
     */
    private String username, password;
    DbHelper mydb;
    /**
     * dialog_load is shared: onCreate and both post methods each replace it with a new
     * ProgressDialog right after queuing, and their listeners dismiss whatever the field holds
     * when the response arrives. dialog_image_send belongs to uploadImage alone.
     */
    ProgressDialog dialog_load, dialog_image_send;
    private Dialog di;

    public Handler mHandler;

    // check network
    private ConnectivityManager connectivityManager;
    /**
     * Both this field and connectivityManager above are refreshed on every isNetworkAvailable call
     * and read only there.
     */
    private NetworkInfo activeNetworkInfo;

    final int ReadExternalRequestCode = 200;
    /**
     * Request code for the gallery chooser; onActivityResult acts only on results that carry it.
     */
    final int IMG_REQUEST = 1;
    /**
     * Set in onActivityResult. uploadImage's getParams encodes whatever this field holds at the
     * moment Volley builds the request body.
     */
    private Bitmap bitmap;
    /**
     * A single queue for every request in this activity, created in onCreate before any request is
     * added.
     */
    private RequestQueue requestQueue;
    ApiUrl apiUrl = new ApiUrl();

    public boolean continue_or_stop;
    /**
     * Counts ticks of the upload CountDownTimer; onTick converts it into a percentage of the
     * allowed seconds for pg_timer.
     */
    private int counter_time = 0;
    private LinearLayout ln_timer;
    private ProgressBar pg_timer;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_exam_desc);

        // Lays the whole window out right to left, matching the right-aligned text used in the
        // WebView page.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar actionBar = getSupportActionBar();

        font_iransan = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        // Actionbar setup
        TextView title = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(params);
        title.setText("پاسخنامه");
        title.setTextSize(21);
        title.setTextColor(Color.WHITE);
        title.setTypeface(font_iransan);
        // setDisplayOptions replaces every display flag, so only the custom title view stays and
        // the default title is hidden; the next line adds the up arrow back.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 16 through 19 the queue runs on a HurlStack built with TLSSocketFactory. If
        // creating that factory throws either checked exception, the stack falls back to a default
        // HurlStack. Newer versions use Volley's default stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack httpStack;
            try {
                httpStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, httpStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        mydb = new DbHelper(this);
        // Columns 1 and 2 of the cursor from query_user supply the username and password, and the
        // cursor is closed once both are read.
        Cursor res = mydb.query_user();
        username = res.getString(1);
        password = res.getString(2);
        res.close();

        exam_id = getIntent().getStringExtra("exam_id");
        test_id = getIntent().getStringExtra("test_id");
        lesson = getIntent().getStringExtra("lesson");
        test_name = getIntent().getStringExtra("test_name");
        type_test = getIntent().getStringExtra("test_type");

        // For "backdoexam" only the action bar up arrow is hidden; the back key still reaches
        // onBackPressed.
        if (type_test.equals("backdoexam")) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // start time image upload
        ln_timer = (LinearLayout) findViewById(R.id.ln_timer);
        pg_timer = (ProgressBar) findViewById(R.id.status_timer);
        // end time image upload

        final TextView tv_result = (TextView) findViewById(R.id.re_result);
        final TextView tv_date_exam = (TextView) findViewById(R.id.re_date_exam);
        final TextView tv_time_exam = (TextView) findViewById(R.id.re_time_exam);

        // Without a connection no request is made and only the retry dialog appears, so
        // dialog_test stays null and the details menu item does nothing.
        if (isNetworkAvailable()) {
            // The result is shown only when "success" is "true" and "show_result" is "1". If
            // either check fails, the server's "error" text appears in a dialog whose only button
            // leads back. A JSONException, including one from a missing key, shows the connection
            // toast. Every path through onResponse ends by dismissing dialog_load.
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_desc_result, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            if (jsonObject.getString("show_result").equals("1")) {
                                tv_date_exam.setText(jsonObject.getString("date_exam"));
                                tv_result.setText(jsonObject.getString("result_exam"));
                                tv_time_exam.setText(jsonObject.getString("time_answer"));

                                // start time image upload
                                if (jsonObject.getString("check_correcting").equals("0") &&
                                        jsonObject.getString("status_upload").equals("1")) {

                                    // Reached only while the exam is still uncorrected
                                    // ("check_correcting" is "0") and the server reports uploads
                                    // open ("status_upload" is "1"). Only then do the upload row
                                    // and the timer bar become visible.
                                    final LinearLayout ln_upload_answer = (LinearLayout) findViewById(R.id.ln_upload_answer);
                                    final Button btn_upload_answer = (Button) findViewById(R.id.btn_upload_answer);
                                    TextView tv_title_time = (TextView) findViewById(R.id.tv_title_time);
                                    ln_upload_answer.setVisibility(View.VISIBLE);
                                    ln_timer.setVisibility(View.VISIBLE);

                                    tv_title_time.setText("زمان باقیمانده برای بارگذاری پاسخنامه: " + jsonObject.getString("title_time"));

                                    // time_upload is in seconds. For example, "90" gives 90000 ms.
                                    // The timer ticks once a second, so after 45 ticks the bar
                                    // shows 45*100/90 = 50.
                                    final int time_race = Integer.parseInt(jsonObject.getString("time_upload")) * 1000;
                                    counter_time = 0;
                                    pg_timer.setProgress(counter_time);

                                    // The timer only drives the progress bar and the button state.
                                    // The title text above comes from the server as a ready string
                                    // and is not updated by it.
                                    new CountDownTimer(time_race, 1000) {
                                        @Override
                                        public void onTick(long l) {
                                            counter_time++;
                                            // Integer arithmetic multiplies before it divides, so
                                            // early ticks still register: 1*100/90 gives 1, where
                                            // dividing first would give 0.
                                            pg_timer.setProgress(counter_time * 100 / (time_race / 1000));
                                        }

                                        @Override
                                        public void onFinish() {
                                            counter_time++;
                                            pg_timer.setProgress(100);
                                            // When the window ends, the bar is pinned to 100 and
                                            // the upload button is disabled, so no new image pick
                                            // can start from it.
                                            btn_upload_answer.setEnabled(false);
                                        }
                                    }.start();

                                    btn_upload_answer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Clicks only open the chooser; the upload itself
                                            // starts in onActivityResult once an image comes back.
                                            galleryIntent();
                                        }
                                    });

                                }
                                // end time image upload

                                wb_correcting = (WebView) findViewById(R.id.wp_correcting_images);
                                wb_correcting.getSettings().setJavaScriptEnabled(true);
                                wb_correcting.getSettings().setBuiltInZoomControls(true);
                                // Wraps the server's correction HTML in a page that declares the
                                // bundled IRANSans font, right-aligns the text and draws borders
                                // on table cells.
                                String body = "<html><head>" +
                                        "<style type=\"text/css\">@font-face {" +
                                        "font-family: MyFont;" +
                                        "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")" +
                                        "}" +
                                        "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}" +
                                        "table,th,td {border: 1px solid #cccccc;}" +
                                        "td{padding:5px;}" +
                                        "</style></head>" +
                                        "<body>" + jsonObject.getString("correcting_exam") + "</body></html>";

                                wb_correcting.loadDataWithBaseURL("", body, "text/html", "UTF-8", "");

                                // check data and remove from sql
                                if (mydb.check_table("user_test")) {
                                    // Once a result is shown, saved local rows for this exam with
                                    // test_type 'test_desc' are removed from user_test. The count
                                    // query skips the delete when no row matches.
                                    SQLiteDatabase db = mydb.getWritableDatabase();
                                    // One args array binds exam_id to the single placeholder in
                                    // both the select and the delete.
                                    String[] args = new String[]{String.valueOf(exam_id)};
                                    String q = "select * from user_test where exam_id= ? AND test_type='test_desc' ";
                                    Cursor cursor = db.rawQuery(q, args);
                                    if (cursor.getCount() > 0) {
                                        db.delete("user_test", "exam_id=?" + " AND test_type='test_desc' ", args);
                                    }
                                    cursor.close();
                                }

                                Button btn_answer = (Button) findViewById(R.id.btn_answer);
                                btn_answer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opens AnswerExamDesc with this exam's data. The type
                                        // travels under the key "type_test", while this activity
                                        // reads it from "test_type".
                                        Intent intent = new Intent(ResultExamDesc.this, AnswerExamDesc.class);
                                        intent.putExtra("exam_id", exam_id);
                                        intent.putExtra("test_id", test_id);
                                        intent.putExtra("test_name", test_name);
                                        intent.putExtra("lesson", lesson);
                                        intent.putExtra("type_test", type_test);
                                        startActivity(intent);
                                    }
                                });

                                // A value of "0" disables the answer button, hides its row and
                                // toasts the server's reason from "title_show_answer".
                                if (jsonObject.getString("show_answer").equals("0")) {
                                    btn_answer.setEnabled(false);

                                    LinearLayout ln_answer = (LinearLayout) findViewById(R.id.ln_answer);
                                    ln_answer.setVisibility(View.GONE);

                                    Toast.makeText(getApplicationContext(), jsonObject.getString("title_show_answer"), Toast.LENGTH_LONG).show();
                                }


                                // Modal dialog show test details
                                dialog_test = new Dialog(ResultExamDesc.this);
                                // Built once per successful load and shown later from the
                                // btn_details menu item; the close icon cancels it without
                                // discarding it, so it can be shown again.
                                dialog_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog_test.setContentView(R.layout.dialog_show_test);

                                TextView re_tid = (TextView) dialog_test.findViewById(R.id.re_tid);
                                TextView re_tname = (TextView) dialog_test.findViewById(R.id.re_tname);
                                TextView re_lesson = (TextView) dialog_test.findViewById(R.id.re_lesson);
                                TextView re_grade = (TextView) dialog_test.findViewById(R.id.re_grade);
                                TextView re_season = (TextView) dialog_test.findViewById(R.id.re_season);
                                TextView re_subject = (TextView) dialog_test.findViewById(R.id.re_subject);
                                TextView re_count_q = (TextView) dialog_test.findViewById(R.id.re_count_q);

                                ImageView img_di_close = (ImageView) dialog_test.findViewById(R.id.img_di_close);
                                img_di_close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog_test.cancel();
                                    }
                                });

                                // Feeds the comment dialog's prefill; a server value of "0" leaves
                                // text_comment empty.
                                if (!jsonObject.getString("test_comment").equals("0")) {
                                    text_comment = jsonObject.getString("test_comment");
                                }

                                if (!jsonObject.getString("objection_test").equals("0")) {
                                    text_objection = jsonObject.getString("objection_test");
                                }

                                // Kept verbatim, so dialog_send_objection_test can treat "0" as no
                                // reply yet.
                                text_objection_answer = jsonObject.getString("objection_answer");

                                re_tid.setText(jsonObject.getString("test_id"));
                                re_tname.setText(jsonObject.getString("test_name"));
                                re_lesson.setText(jsonObject.getString("test_lesson"));
                                re_grade.setText(jsonObject.getString("test_grade"));
                                re_season.setText(jsonObject.getString("test_season"));
                                re_subject.setText(jsonObject.getString("test_subject"));
                                re_count_q.setText(jsonObject.getString("test_count_question"));

                                if (!jsonObject.getString("test_comment").equals("0")) {
                                    Dialog dialog_send_comment = new Dialog(ResultExamDesc.this);
                                    dialog_send_comment.setContentView(R.layout.dialog_send_comment);
                                    EditText txt_comment = (EditText) dialog_send_comment.findViewById(R.id.txt_comment);
                                    txt_comment.setText(jsonObject.getString("test_comment"));


                                }
                                // End of details.


                            } else {
                                // Reached when the request succeeded but show_result is not "1".
                                // The dialog cannot be cancelled, so its button's onBackPressed is
                                // the only way out.
                                AlertDialog alertDialog = new AlertDialog.Builder(ResultExamDesc.this).create();
                                alertDialog.setMessage(jsonObject.getString("error"));
                                alertDialog.setCancelable(false);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onBackPressed();
                                    }
                                });
                                alertDialog.show();
                            }

                        } else {
                            // Reached when "success" is anything other than "true"; it behaves the
                            // same as the show_result branch above.
                            AlertDialog alertDialog = new AlertDialog.Builder(ResultExamDesc.this).create();
                            alertDialog.setMessage(jsonObject.getString("error"));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            });
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // getString throws JSONException for an absent key, so a response that
                        // lacks any expected field lands here as well.
                        Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }

                    // dialog_load already exists here. Volley posts responses to the main thread,
                    // which only runs them after onCreate returns, and onCreate creates the dialog
                    // right after queuing.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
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
                    return hashMap;
                }
            };
            // end of code send request

            requestQueue.add(request);

            // A loading dialog that cannot be cancelled. Its only button leaves for AllExam: type
            // "test" opens AllExam with no extras, and any other type passes gototab "tab4".
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (type_test.equals("test")) {
                        Intent intent = new Intent(ResultExamDesc.this, AllExam.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ResultExamDesc.this, AllExam.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("gototab", "tab4");
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items are handled in onOptionsItemSelected by their ids.
        getMenuInflater().inflate(R.menu.menu_result_exam_desc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home returns true at once. The other cases break and fall through to the superclass
        // call, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.btn_send_comment:
                dialog_send_comment();
                break;

            case R.id.btn_details:
                // Does nothing until a successful result load has built dialog_test.
                if (dialog_test != null) dialog_test.show();
                break;

            case R.id.btn_object_test:
                // Builds a fresh objection dialog on each selection, prefilled from the last
                // result load.
                dialog_send_objection_test();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font to views inflated in this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Methods for to check internet connection
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; a null NetworkInfo
        // means there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The dialog cannot be cancelled. Retry finishes this activity and starts it again with the
     * same intent, so the extras are kept and onCreate repeats the whole load.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button dialogButton = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restart this activity to retry
                Intent appLinkIntent = getIntent();
                finish();
                startActivity(appLinkIntent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    // Modal dialog of send comment
    private void dialog_send_comment() {
        // A new dialog on each call, prefilled with text_comment from the last result load.
        dialog_send_comment = new Dialog(this);
        dialog_send_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_send_comment.setContentView(R.layout.dialog_send_comment);

        Button btn_send = (Button) dialog_send_comment.findViewById(R.id.btn_send);
        EditText txt_comment_send = (EditText) dialog_send_comment.findViewById(R.id.txt_comment);

        txt_comment_send.setText(text_comment, TextView.BufferType.EDITABLE);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText txt_comment = (EditText) dialog_send_comment.findViewById(R.id.txt_comment);
                // This local hides the field of the same name, so sending does not change the
                // field's prefill value.
                String text_comment = txt_comment.getText().toString().trim();

                if (isNetworkAvailable()) {
                    // The input is trimmed, then each newline becomes "<br />". For example,
                    // "a\nb\n" trims to "a\nb" and is sent as "a<br />b".
                    String text_comment_replace = text_comment.toString().replaceAll("\\n", "<br />").toString();
                    // The dialog stays open; only a success response from postData_Comment
                    // dismisses it.
                    postData_Comment(text_comment_replace);
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView img_di_close_send = (ImageView) dialog_send_comment.findViewById(R.id.img_di_close);
        img_di_close_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_send_comment.cancel();
            }
        });
        // Back and outside touches do not close it; only the close icon or a successful send does.
        dialog_send_comment.setCancelable(false);
        dialog_send_comment.show();
    }

    // Modal dialog of objection test
    private void dialog_send_objection_test() {
        // The objection dialog reuses the comment layout's text field and button ids with its own
        // layout file.
        dialog_send_object_test = new Dialog(this);
        dialog_send_object_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_send_object_test.setContentView(R.layout.dialog_send_objection);

        TextView tv_title_dialog = (TextView) dialog_send_object_test.findViewById(R.id.tv_title_dialog);
        TextView tv_objtext = (TextView) dialog_send_object_test.findViewById(R.id.tv_obgtext);
        Button btn_send = (Button) dialog_send_object_test.findViewById(R.id.btn_send);
        EditText txt_comment_send = (EditText) dialog_send_object_test.findViewById(R.id.txt_comment);

        txt_comment_send.setText(text_objection, TextView.BufferType.EDITABLE);
        tv_title_dialog.setText("اعتراض به نمره آزمون");

        // "0" means the server has not replied yet: the field stays editable under a prompt. Any
        // other value is rendered as HTML, the send button is hidden (INVISIBLE keeps its space)
        // and the field is disabled, making the objection read only.
        if (text_objection_answer.equals("0")) {
            tv_objtext.setText("متن اعتراض را وارد نمایید");
        } else {
            tv_objtext.setText(Html.fromHtml(text_objection_answer));
            btn_send.setVisibility(View.INVISIBLE);
            txt_comment_send.setEnabled(false);
        }

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText txt_comment = (EditText) dialog_send_object_test.findViewById(R.id.txt_comment);
                String text_comment = txt_comment.getText().toString().trim();

                if (isNetworkAvailable()) {
                    // Same newline-to-"<br />" conversion as the comment dialog, applied after
                    // trimming.
                    String text_comment_replace = text_comment.toString().replaceAll("\\n", "<br />").toString();
                    postData_Objection_Test(text_comment_replace);
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView img_di_close_send = (ImageView) dialog_send_object_test.findViewById(R.id.img_di_close);
        img_di_close_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_send_object_test.cancel();
            }
        });
        dialog_send_object_test.setCancelable(false);
        dialog_send_object_test.show();
    }

    // Send Comment to server
    public void postData_Comment(final String comment) {

        // On "success" "true" the server message is toasted and the comment dialog closes.
        // Otherwise only the message is toasted and the dialog stays open for another try.
        // dialog_load is dismissed after either outcome.
        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_send_comment, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        dialog_send_comment.dismiss();

                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message") + "", Toast.LENGTH_LONG).show();
                    }

                    dialog_load.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                // test_type is fixed to "test_desc" here; the same value is used in the local
                // user_test cleanup.
                hashMap.put("test_type", "test_desc");
                hashMap.put("exam_id", exam_id);
                hashMap.put("comment", comment);
                return hashMap;
            }
        };

        requestQueue.add(request);
        // Unlike the loading dialog, this one can be cancelled with back. That only closes the
        // dialog; nothing here cancels the queued request.
        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(true);
        dialog_load.show();
    }

    // Send objection test to server
    public void postData_Objection_Test(final String comment) {
        // Same flow as postData_Comment with identical form fields, posted to
        // url_objection_add_test. Success closes the objection dialog instead.
        request = new StringRequest(Request.Method.POST, apiUrl.url_objection_add_test, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        dialog_send_object_test.dismiss();

                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message") + "", Toast.LENGTH_LONG).show();
                    }

                    dialog_load.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                hashMap.put("test_type", "test_desc");
                hashMap.put("exam_id", exam_id);
                hashMap.put("comment", comment);
                return hashMap;
            }
        };

        requestQueue.add(request);
        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(true);
        dialog_load.show();
    }

    @Override
    public void onBackPressed() {
        // creating intent for going to AllExam
        Intent intent = new Intent(ResultExamDesc.this, AllExam.class);
        // Starts AllExam on tab4. The superclass method is not called, so this activity is not
        // finished here. FLAG_ACTIVITY_CLEAR_TOP removes it only when an AllExam instance sits
        // below it in the task.
        Bundle bundle = new Bundle();
        // Its uses for to task intent (previous activity)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        bundle.putString("gototab", "tab4");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Runs after an image is picked. The request uses a 1,200,000 ms (20 minute) timeout with one
     * retry. Volley's DefaultRetryPolicy adds the current timeout times the 1.0 multiplier before
     * retrying, so the second attempt waits up to 40 minutes. With no connection, the retry dialog
     * appears instead.
     */
    public void uploadImage() {

        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_desc_upload_answer, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject_update = new JSONObject(response);
                        // A result that is not "true" toasts the server message, and the activity
                        // stays as it is so the user can pick again.
                        if (jsonObject_update.getString("success").equals("true")) {
                            Toast.makeText(getApplicationContext(), "پیام شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();

                            //page refresh
                            Intent appLinkIntent = getIntent();
                            // Restarting with the same intent reloads the result, so the upload
                            // panel and timer reflect the server's new state.
                            finish();
                            startActivity(appLinkIntent);

                        } else {
                            Toast.makeText(getApplicationContext(), jsonObject_update.getString("message") + "", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Dismissed for every parsed or unparsed response. If the cancel button
                    // already closed the dialog, this call has nothing left to hide.
                    dialog_image_send.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dialog_image_send.dismiss();
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("exam_id", exam_id);
                    // Encoding happens when Volley calls getParams to build the body on its
                    // network thread, not when the request is queued.
                    hashMap.put("image_name", image_to_string(bitmap));
                    return hashMap;
                }
            };
            // send time out = 20 min
            request.setRetryPolicy(new DefaultRetryPolicy(
                    1200000,
                    1,
                    1.0f));
            // Add the request to the queue
            requestQueue.add(request);
            // start progress
            dialog_image_send = new ProgressDialog(this);
            // The dialog cannot be dismissed with back. Its cancel button only hides it; the
            // upload continues, and a later success still restarts the activity.
            dialog_image_send.setMessage("در حال آپلود تصویر ...");
            dialog_image_send.setCancelable(false);
            dialog_image_send.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog_image_send.dismiss();
                }
            });
            dialog_image_send.show();
        } else {
            dialog_connection();
        }

    }

    // Encode image as Base64 JPEG
    private String image_to_string(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG quality 60 out of 100 keeps the payload smaller. Base64 then grows it by about a
        // third, and Base64.DEFAULT inserts a line break every 76 characters.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        byte[] imgbyte = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(imgbyte, Base64.DEFAULT);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result code is RESULT_OK only if the user selects an Image
        if (requestCode == IMG_REQUEST &&
                resultCode == RESULT_OK && data != null) {

            Uri selectedImageUri = data.getData();
            try {
                // Decodes the full-size image from the content URI. An IOException is only
                // printed, and nothing is uploaded.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                uploadImage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void galleryIntent() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Opens a chooser over apps that return any image type; the pick comes back to
        // onActivityResult tagged with IMG_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select File"), IMG_REQUEST);
    }
}
