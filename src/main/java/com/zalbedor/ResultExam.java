/*
 * Shows the result of one exam for the logged-in user, fetched from the server, and lets them
 * upload an answer image and post a comment about the test. onCreate sends a POST with the stored
 * username, password and the exam_id extra, and the response listener fills the score views, a pie
 * chart, an emotion image, an HTML answer view and a test-details dialog. Several fields set from
 * that response are read later by menu handlers, dialogs and onBackPressed: type_exam,
 * html_answer_image, already_comment, the ex_test_ fields and dialog_test. The image upload runs
 * as a chain: selectImage checks permissions, showImagePickerOptions and the launch methods start
 * ImagePickerActivity, onActivityResult stores the decoded bitmap, and the upload button encodes
 * and posts it. All network calls share one Volley requestQueue and the dialog_load progress
 * dialog.
 */
package com.zalbedor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Keeps one result screen per exam_id. Most state is filled in by the first server response, so
 * handlers that run before that response see default values such as empty strings or a null
 * dialog_test.
 */
public class ResultExam extends AppCompatActivity {
    //Image
    public static final int REQUEST_IMAGE = 100;
    public  Handler mHandler;
    Uri uri;
    /**
     * Request code for the READ_EXTERNAL_STORAGE request made in checkPermission.
     * onRequestPermissionsResult matches it and calls selectImage once the permission is granted.
     */
    final int ReadExternalRequestCode = 200;
    //Json Data
    private JSONObject jsonObject;
    //Volley Request
    private StringRequest request;
    private RequestQueue requestQueue;
    //Intent
    private String exam_id , type_test , username , password , ex_test_id , ex_test_name , ex_lesson , already_comment ="";
    /**
     * Assigned only after a successful result response with show_result equal to "1". Until then
     * it stays null.
     */
    private WebView webv_html_answer;
    //Dialog
    ApiUrl apiUrl = new ApiUrl();
    private Dialog di,  dialog_send_comment , dialog_test , di_upload_answer;
    ProgressDialog dialog_load;
    DbHelper mydb;
    PieChart pieChart;
    private Typeface font_iransan;
    private Bitmap bitmap=null;
    /**
     * Request code handled in onRequestPermissionsResult, which only shows a granted or denied
     * toast for it.
     */
    final int REQUEST_PERMISSION_CODE = 1000;
    /**
     * In the Java declaration above, only already_comment has an initializer; exam_id, type_test
     * and the other names in that list start as null until onCreate or the result response assigns
     * them.
     */
    private String status = "0";
    /**
     * Set from the server's status_upload_answer value. The value "1" is the only one that shows
     * the answer-image section and wires its send button.
     */
    private String status_upload_answer = "0";
    /**
     * HTML from the server's image_answer key. dialog_upload_answer wraps it in a font page, so it
     * stays empty if the upload dialog opens before a response arrives.
     */
    private String html_answer_image = "";
    /**
     * Set from the result response. onBackPressed picks tab1 only when this equals "test" and tab2
     * otherwise, including while it is still the initial empty string.
     */
    private String type_exam = "";
    public boolean continue_or_stop;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private String text_comment = "";
    /**
     * The annotation matches the setLayoutDirection call below, which exists only from API 17
     * onward.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_exam);
        // Forces right-to-left layout for the whole window so the Persian labels and views line up
        // from the right.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar ab = getSupportActionBar();
        // Loads the font from assets once. The same Typeface is reused for the action bar title,
        // the pie chart value and center text, and it is also named by URL in the WebView HTML.
        font_iransan = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView tv_action_title = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv_action_title.setText("کارنامه");
        tv_action_title.setLayoutParams(layoutParams);
        tv_action_title.setTextSize(21);
        tv_action_title.setTextColor(Color.WHITE);
        tv_action_title.setTypeface(font_iransan);
        // setDisplayOptions with a single flag replaces every other display option and leaves only
        // the custom view. The up arrow is then added back on its own by the next call.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(tv_action_title);
        ab.setDisplayHomeAsUpEnabled(true);
        // Only on API 16 to 19 is Volley given a HurlStack built with TLSSocketFactory. Newer
        // devices use the default stack from Volley.newRequestQueue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack = null;
            try {
                // If the TLSSocketFactory constructor throws either checked exception, the catch
                // blocks fall back to a plain HurlStack, so requestQueue is never left without a
                // stack.
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, stack);
        }
        else{
            requestQueue = Volley.newRequestQueue(this);
        }
       
        //data user
        mydb = new DbHelper(this);
        // Column 1 of the user row is read as the username and column 2 as the password. Both are
        // sent with every request this screen makes, and the cursor is closed right after reading.
        Cursor user_data = mydb.query_user();
        username = user_data.getString(1);
        password = user_data.getString(2);
        user_data.close();
        //Get Extra From Intent
        exam_id = getIntent().getStringExtra("exam_id");
        //Brige For Test
        type_test = getIntent().getStringExtra("test_type");
        TextView re_date_exam = (TextView) findViewById(R.id.re_date_exam);
        TextView re_total_time = (TextView) findViewById(R.id.re_total_time);
        TextView re_answer_correct = (TextView) findViewById(R.id.re_answer_correct);
        TextView re_answer_wrong = (TextView) findViewById(R.id.re_answer_wrong);
        TextView re_answer_empty = (TextView) findViewById(R.id.re_answer_empty);
        TextView re_res_p = (TextView) findViewById(R.id.re_res_p);
        TextView re_res_n = (TextView) findViewById(R.id.re_res_n);
        // When the caller passes action_type "backdoexam", the up arrow is hidden. The hardware
        // back button still goes through onBackPressed.
        if(getIntent().getStringExtra("action_type") != null && getIntent().getStringExtra("action_type").equals("backdoexam")){
            ab.setDisplayHomeAsUpEnabled(false);
        }
        //Check Internet Connection
        if (!isNetworkAvailable()){
            // With no connection, no request is sent at all. The connection dialog's retry button
            // restarts this activity, so onCreate runs the check again.
            dialog_connection();
        }
        else
        {
            // Volley delivers this listener on the main thread, so it runs only after onCreate
            // returns. By then dialog_load, created just after the request is queued, is already
            // assigned and can be dismissed here.
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_result, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        //Check Success
                        if(jsonObject.getString("success").equals("true")){

                            // The org.json getString calls throw JSONException when a key is
                            // missing. Any missing key lands in the catch below, and views already
                            // filled before it stay filled.
                            status = jsonObject.getString("status");
                            status_upload_answer = jsonObject.getString("status_upload_answer");
                            html_answer_image = jsonObject.getString("image_answer");
                            type_exam = jsonObject.getString("type_exam");
                            // The result is rendered only when both success is "true" and
                            // show_result is "1". If success is "true" but show_result is anything
                            // else, the else branch shows the server's error text instead.
                            if(jsonObject.getString("show_result").equals("1"))
                            {
                                // The upload section stays hidden by default. The send button only
                                // opens the upload dialog when the server reports
                                // status_upload_answer as "1".
                                if(status_upload_answer.equals("1"))
                                {
                                    LinearLayout ln_answer_images = (LinearLayout) findViewById(R.id.ln_answer_images);
                                    Button btn_send_answer = (Button) findViewById(R.id.btn_send_answer);
                                    ln_answer_images.setVisibility(LinearLayout.VISIBLE);
                                    btn_send_answer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog_upload_answer();
                                        }
                                    });
                                }
                                //bind view
                                re_date_exam.setText(jsonObject.getString("date_exam"));
                                re_total_time.setText(jsonObject.getString("time_answer"));
                                re_answer_correct.setText(jsonObject.getString("count_correct"));
                                re_answer_wrong.setText(jsonObject.getString("count_wrong"));
                                re_answer_empty.setText(jsonObject.getString("count_empty"));
                                re_res_p.setText(jsonObject.getString("result_p"));
                                re_res_n.setText(jsonObject.getString("result_n"));
                                // The guess rows are shown for any user_guess value other than
                                // "0", and they are filled from guess_result_p and guess_result_n.
                                if(!jsonObject.getString("user_guess").equals("0")){
                                    LinearLayout ln_guess = (LinearLayout) findViewById(R.id.ln_guess);
                                    ln_guess.setVisibility(LinearLayout.VISIBLE);
                                    TextView re_guess_result_p = (TextView) findViewById(R.id.re_guess_result_p);
                                    TextView re_guess_result_n = (TextView) findViewById(R.id.re_guess_result_n);
                                    re_guess_result_p.setText(jsonObject.getString("guess_result_p"));
                                    re_guess_result_n.setText(jsonObject.getString("guess_result_n"));
                                }
                                //PieChar
                                float correct = Float.parseFloat(jsonObject.getString("count_correct"));
                                // The counts arrive as strings and are parsed to floats for the
                                // chart. For example, "12", "5" and "3" give three slices of 12, 5
                                // and 3, each drawn as its share of 20.
                                float wrong = Float.parseFloat(jsonObject.getString("count_wrong"));
                                float empty = Float.parseFloat(jsonObject.getString("count_empty"));
                                // Each Entry takes a value and an x index. Indices 0, 1 and 2 tie
                                // the correct, wrong and empty counts to the label at the same
                                // position in PieEntryLabels and to the color at the same position
                                // in setColors.
                                pieChart = (PieChart) findViewById(R.id.idPieChart);
                                //Get PieChartData
                                ArrayList<Entry> entries = new ArrayList<>();
                                //جواب صحیح
                                entries.add(new Entry(correct, 0));
                                //جواب غلط
                                entries.add(new Entry(wrong, 1));
                                //بدون پاسخ
                                entries.add(new Entry(empty, 2));

                                // The order of these labels must match the entry indices above:
                                // correct, wrong, then no answer.
                                ArrayList<String> PieEntryLabels = new ArrayList<String>();
                                PieEntryLabels.add("صحیح");
                                PieEntryLabels.add("نادرست");
                                PieEntryLabels.add("بدون پاسخ");
                                PieDataSet pieDataSet = new PieDataSet(entries, "نمرات");
                                // This PieData constructor takes x-axis labels plus one data set,
                                // so the label list and the entries must stay the same length.
                                PieData pieData = new PieData(PieEntryLabels, pieDataSet);
                                pieChart.setData(pieData);
                                pieDataSet.setValueTextSize(8);
                                pieDataSet.setValueTypeface(font_iransan);
                                pieChart.animateY(3000);
                                // The colors are applied in entry order: green for correct, red
                                // for wrong and yellow for empty.
                                pieDataSet.setColors(new int[]{Color.GREEN, Color.RED, Color.YELLOW});
                                pieChart.setCenterTextSize(16);
                                pieChart.setCenterTextTypeface(font_iransan);
                                pieChart.setCenterText("نمودار نتیجه");
                                pieChart.setDescription("");
                                pieChart.setCenterTextTypeface(font_iransan);
                                pieChart.getLegend().setEnabled(false);
                                //تنظیم ایموشن ها
                                ImageView img_emotion = (ImageView) findViewById(R.id.img_emotion);
                                // result_p is parsed as a percentage, and its rounded value picks
                                // a numbered drawable name. Values below 0 or above 100 match no
                                // branch and keep "simple".
                                Float result = Float.parseFloat(jsonObject.getString("result_p"));
                                //SetImageEmotion
                                int rs = Math.round(result);
                                // Each band subtracts its lower bound minus one so numbering
                                // restarts at 1. For example, 45.3 rounds to 45, falls in the 40
                                // to 60 band and gives "emmoz6". Exactly 40.0 hits the earlier 20
                                // to 40 check first and gives 40 - 19 = 21, so "emls21".
                                String emotion = "simple";
                                // The first band uses the rounded value without an offset. For
                                // example, 19.6 is below 20 and rounds to 20, which gives "sad20".
                                if (result >= 0.0f && result < 20.0f) {
                                    emotion = "sad" + rs;
                                } else if (result >= 20.0f && result <= 40.0f) {
                                    rs = rs-19;
                                    emotion = "emls" + rs;
                                } else if (result >= 40.0f && result <= 60.0f) {
                                    rs = rs-39;
                                    emotion = "emmoz" + rs;
                                } else if (result >= 60.0f && result <= 80.0f) {
                                    rs = rs-59;
                                    emotion = "emhap" + rs;
                                } else if (result >= 80.0f && result <= 100.0f) {
                                    rs = rs-79;
                                    emotion = "emhay" + rs;
                                }
                                Context context = img_emotion.getContext();
                                // getIdentifier looks the name up at runtime and returns 0 when no
                                // drawable with that name exists in the package.
                                int resID = context.getResources().getIdentifier(emotion, "drawable", context.getPackageName());
                                img_emotion.setImageResource(resID);
                                //Web Viw
                                webv_html_answer = (WebView) findViewById(R.id.wp_html_answer);
                                webv_html_answer.getSettings().setJavaScriptEnabled(true);
                                String mimeType = "text/html";
                                String encoding = "UTF-8";
                                String html = jsonObject.getString("html_answer");
                                String font = "<html><head>"
                                        + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}"
                                        + "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}"
                                        + "</style></head>"
                                        + "<body>"
                                        + html
                                        + "</body></html>";

                                // The page is loaded with an empty base URL and empty history URL,
                                // and the font is referenced by its absolute asset URL.
                                webv_html_answer.loadDataWithBaseURL("", font, mimeType, encoding, "");

                                //Dialog Show Test Information
                                dialog_test = new Dialog(ResultExam.this);
                                // The details dialog is built here but only shown from the
                                // btn_details menu item. Its close icon cancels it without
                                // discarding it, so it can be reopened.
                                dialog_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog_test.setContentView(R.layout.dialog_show_test);

                                TextView re_tid = (TextView) dialog_test.findViewById(R.id.re_tid);
                                TextView re_tname = (TextView) dialog_test.findViewById(R.id.re_tname);
                                TextView re_lesson = (TextView) dialog_test.findViewById(R.id.re_lesson);
                                TextView re_grade = (TextView) dialog_test.findViewById(R.id.re_grade);
                                TextView re_season = (TextView) dialog_test.findViewById(R.id.re_season);
                                TextView re_subject = (TextView) dialog_test.findViewById(R.id.re_subject);
                                TextView re_duration = (TextView) dialog_test.findViewById(R.id.re_duration);
                                TextView re_count_q = (TextView) dialog_test.findViewById(R.id.re_count_q);
                                ImageView img_di_close = (ImageView) dialog_test.findViewById(R.id.img_di_close);
                                img_di_close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog_test.cancel();
                                    }
                                });

                                // The value "0" means no earlier comment exists. Any other value
                                // is kept in text_comment and, a few lines below, in
                                // already_comment, which pre-fills the comment dialog.
                                if (!jsonObject.getString("test_comment").equals("0")) {

                                   text_comment = jsonObject.getString("test_comment");

                                }
                                // These three values are kept in fields because the answer button
                                // and dialog_check_answer forward them to AnswerExam after this
                                // listener has returned.
                                ex_test_id = jsonObject.getString("test_id");
                                ex_test_name = jsonObject.getString("test_name");
                                ex_lesson = jsonObject.getString("test_lesson");
                                re_tid.setText(jsonObject.getString("test_id"));
                                re_tname.setText(jsonObject.getString("test_name"));
                                re_lesson.setText(jsonObject.getString("test_lesson"));
                                re_grade.setText(jsonObject.getString("test_grade"));
                                re_season.setText(jsonObject.getString("test_season"));
                                re_subject.setText(jsonObject.getString("test_subject"));
                                re_duration.setText(jsonObject.getString("test_duration"));
                                re_count_q.setText(jsonObject.getString("test_count_question"));
                                if (!jsonObject.getString("test_comment").equals("0")) {

                                    already_comment = jsonObject.getString("test_comment");

                                }
                                // Opens AnswerExam with the exam and test identifiers plus
                                // type_test from the launching intent.
                                Button btn_answer__view = (Button) findViewById(R.id.btn_answer);
                                btn_answer__view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ResultExam.this, AnswerExam.class);
                                        intent.putExtra("exam_id", exam_id);
                                        intent.putExtra("test_id", ex_test_id);
                                        intent.putExtra("test_name", ex_test_name);
                                        intent.putExtra("lesson", ex_lesson);
                                        intent.putExtra("type_test" , type_test);
                                        startActivity(intent);
                                    }
                                });
                                // When show_answer is "0", the button is disabled, the answer
                                // section is hidden and the server's title_show_answer text is
                                // shown as a toast.
                                if (jsonObject.getString("show_answer").equals("0")) {
                                    btn_answer__view.setEnabled(false);
                                    LinearLayout ln_answer = (LinearLayout) findViewById(R.id.ln_answer);
                                    ln_answer.setVisibility(View.GONE);
                                    Toast.makeText(ResultExam.this.getApplicationContext(), jsonObject.getString("title_show_answer"), Toast.LENGTH_LONG).show();
                                }
                            }else{
                                // This alert cannot be dismissed by tapping outside it. Its only
                                // button calls onBackPressed, which opens AllExam.
                                AlertDialog alertDialog = new AlertDialog.Builder(ResultExam.this)
                                        .create();
                                alertDialog.setMessage(jsonObject.getString("error"));
                                alertDialog.setCancelable(false);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                onBackPressed();
                                            }
                                        });
                                alertDialog.show();
                            }
                        }else
                        {
                            AlertDialog alertDialog = new AlertDialog.Builder(ResultExam.this)
                                    .create();
                            alertDialog.setMessage(jsonObject.getString("error"));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            onBackPressed();

                                        }
                                    });
                            alertDialog.show();
                        }

                    } catch (JSONException e) {
                        // A malformed response or any missing key ends here. The progress dialog
                        // is still dismissed after the try block, so the screen is not left
                        // blocked.
                        e.printStackTrace();
                        Toast.makeText(ResultExam.this.getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                    // Runs after every path through the try, whether the response succeeded,
                    // returned an error or threw JSONException.
                    dialog_load.dismiss();
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP failure the dialog is dismissed first so the toast is
                    // visible and the screen can be used again.
                    dialog_load.dismiss();
                    Toast.makeText(ResultExam.this.getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Sent as form fields in the POST body. username and password come from the
                    // local user row and exam_id from the intent.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("exam_id" , exam_id);
                    return params;
                }
            };

            // The request is queued before the progress dialog is created. This works because the
            // response is delivered later on the main thread, after onCreate finishes.
            requestQueue.add(request);
            // The dialog cannot be cancelled by back or by touch. Its only way out, apart from a
            // response arriving, is the negative button.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The cancel button leaves for AllExam. type_test "test" opens it with no extras, and
            // any other value passes gototab "tab2". The queued request is not cancelled here.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(type_test.equals("test")){
                                Intent intent_back = new Intent(ResultExam.this , AllExam.class);
                                startActivity(intent_back);
                            }else{
                                Intent intent_back = new Intent(ResultExam.this , AllExam.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("gototab", "tab2");
                                intent_back.putExtras(bundle);
                                startActivity(intent_back);
                            }
                        }
                    });
            dialog_load.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // The comment item is hidden when the launching intent's test_type is "custom", so custom
        // tests never open the comment dialog from the menu.
        getMenuInflater().inflate(R.menu.menu_result_exam, m);
        MenuItem item = m.findItem(R.id.btn_send_comment);
        if(type_test.equals("custom")){
            item.setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home case returns true directly. The comment and details cases break and fall
        // through to the superclass call below.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.btn_send_comment:
                dialog_send_comment();
                break;
            case R.id.btn_details:
                // dialog_test is null until a successful result response has been rendered, so the
                // details item does nothing before then.
                if (dialog_test != null) {
                    dialog_test.show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its font handling applies to the views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreate when the activity is destroyed.
        requestQueue.stop();
    }



    //Upload Image
    public void dialog_upload_answer(){
        // A new dialog is built on every call, and the field is overwritten each time.
        // onActivityResult looks up the delete row through this field, so it acts on the most
        // recently opened upload dialog.
        di_upload_answer = new Dialog(this);
        di_upload_answer.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_upload_answer.setContentView(R.layout.dialog_test_upload_answer);

        final Button btn_select_image = (Button) di_upload_answer.findViewById(R.id.btn_select_image);
        Button btn_upload = (Button) di_upload_answer.findViewById(R.id.btn_upload);
        final Button btn_delete_image= (Button) di_upload_answer.findViewById(R.id.btn_delete_image);
        final LinearLayout ln_delete_image= (LinearLayout) di_upload_answer.findViewById(R.id.ln_image_delete);
        WebView webView=(WebView) di_upload_answer.findViewById(R.id.wb_image);

        // Shows the server-provided image_answer HTML in the dialog with the bundled font. The
        // !important rule also forces that font onto div elements.
        String font = "<html><head>"
                + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}"
                + "body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}"
                + "</style></head>"
                + "<body>"
                + html_answer_image
                + "</body></html>";
        webView.loadDataWithBaseURL("", font, "text/html", "UTF-8", "");

        btn_select_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        // Clearing the field is what cancels a selection: the upload button checks bitmap for
        // null, so after this it refuses to send until a new image is picked.
        btn_delete_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bitmap = null;
                    ln_delete_image.setVisibility(LinearLayout.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked at tap time, not when the dialog opens.
                if(isNetworkAvailable()){
                    // bitmap is set only by onActivityResult after a successful pick, and it is
                    // cleared by the delete button.
                    if(bitmap != null){
                        // This replaces the shared request field. The success path reloads the
                        // whole screen so the new upload status is fetched again from the server.
                        request = new StringRequest(Request.Method.POST , apiUrl.url_exam_upload_answer , new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject1 = new JSONObject(response);
                                    // On success the dialog closes, and the activity restarts with
                                    // its original intent, so onCreate runs again with the same
                                    // exam_id. On failure the server message is shown and the
                                    // dialog stays open for another try.
                                    if (jsonObject1.getString("success").equals("true")) {
                                        di_upload_answer.dismiss();
                                        Toast.makeText(ResultExam.this.getApplicationContext() , jsonObject1.getString("message") , Toast.LENGTH_LONG).show();
                                        Intent intent = getIntent();
                                        finish();
                                        startActivity(intent);
                                    }else{
                                        Toast.makeText(ResultExam.this.getApplicationContext() , ""+ jsonObject1.getString("message") , Toast.LENGTH_LONG).show();
                                    }
                                    dialog_load.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dialog_load.dismiss();
                                    Toast.makeText(ResultExam.this.getApplicationContext() , "اتصال به سرور با مشکل مواجه شد." , Toast.LENGTH_LONG).show();
                                }
                            }
                        } , new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog_load.dismiss();
                                Toast.makeText(ResultExam.this.getApplicationContext() , "اتصال به سرور با مشکل مواجه شد." , Toast.LENGTH_LONG).show();
                            }
                        }){
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                Map<String , String> params = new HashMap<>();
                                params.put("username" , username);
                                params.put("password" , password);
                                params.put("exam_id" , exam_id);
                                // The image is JPEG-compressed and Base64-encoded when Volley
                                // builds the request body, so it uses whatever bitmap holds at
                                // that moment.
                                params.put("image_name" , image_to_string(bitmap));
                                return params;
                            }
                        };
                        // The timeout is 15 * 60000 = 900000 ms, which is 15 minutes, with 1 retry
                        // and a backoff multiplier of 1. A large image upload has that long before
                        // the error listener runs.
                        request.setRetryPolicy(new DefaultRetryPolicy(
                                15 * 60000,
                                1,
                                1f));
                        requestQueue.add(request);
                        // This replaces the shared dialog_load before any response can arrive on
                        // the main thread, so both listeners dismiss this dialog and not the one
                        // from onCreate.
                        dialog_load = new ProgressDialog(ResultExam.this);
                        dialog_load.setMessage("لطفا صبر کنید ...");
                        dialog_load.setCancelable(false);
                        // The cancel button only hides the progress dialog. The queued upload
                        // keeps running, and its listener may still reload the screen later.
                        dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "لغو",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog_load.dismiss();
                                    }
                                });
                        dialog_load.show();
                    }else{
                        Toast.makeText(ResultExam.this.getApplicationContext() , "ابتدا تصویر را انتخاب کنید" , Toast.LENGTH_LONG).show();
                    }
                }else
                {
                    Toast.makeText(ResultExam.this.getApplicationContext() , "اتصال به اینترنت با مشکل مواجه شد" , Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView tv_close_dialog = (TextView) di_upload_answer.findViewById(R.id.tv_close_dialog);
        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_upload_answer.dismiss();
            }
        });

        // Unlike the progress dialog, this one can be dismissed with back or an outside tap. The
        // selected bitmap stays in the field afterward.
        di_upload_answer.setCancelable(true);
        di_upload_answer.show();
    }



    /**
     * Builds a confirm dialog that opens AnswerExam for the given exam id with the stored test
     * fields. Unlike the answer button in onCreate, it sends no type_test extra, and the dialog
     * stays open after confirming.
     */
    private void dialog_check_answer(final String examid) {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);

        di.setContentView(R.layout.dialog_check_answer);



        Button btn_confirm = (Button) di.findViewById(R.id.dialog_ans_confirm);
        Button btn_cancel = (Button) di.findViewById(R.id.dialog_ans_cancel);


        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResultExam.this, AnswerExam.class);
                intent.putExtra("exam_id", examid);
                intent.putExtra("test_id", ex_test_id);
                intent.putExtra("test_name", ex_test_name);
                intent.putExtra("lesson", ex_lesson);
                startActivity(intent);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di.dismiss();
            }
        });


        di.setCancelable(true);
        di.show();

    }


    /**
     * The manager and network info are kept in fields, but only the returned boolean is used by
     * callers.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true only when an active network exists and reports itself connected. With no
        // active network, getActiveNetworkInfo returns null and the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shares the di field with dialog_check_answer, so whichever of the two was built last is the
     * one held there.
     */
    private void dialog_connection(){
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);

        di.setContentView(R.layout.dialog_connection);


        Button btn = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying restarts the activity with the same intent, so exam_id, test_type and
                // action_type are carried into the new instance.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });



        // The dialog cannot be dismissed, so retry is the only way on from here apart from leaving
        // the app.
        di.setCancelable(false);
        di.show();
    }

    /**
     * Opens a comment editor pre-filled with the last known comment. The dialog cannot be
     * cancelled by back or by touch, and only its close icon or a successful send closes it.
     */
    private void dialog_send_comment() {

        dialog_send_comment = new Dialog(this);
        dialog_send_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog_send_comment.setContentView(R.layout.dialog_send_comment);


        Button btn_send = (Button) dialog_send_comment.findViewById(R.id.btn_send);

        final EditText txt_comment = (EditText) dialog_send_comment.findViewById(R.id.txt_comment);
        // The second setText replaces the text set here, so the field ends up showing
        // already_comment, which the result response sets when a comment already exists.
        txt_comment.setText(text_comment, TextView.BufferType.EDITABLE);
        txt_comment.setText(already_comment);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed before sending. An empty comment is not
                // rejected here and is posted as an empty string.
                String data_comment = txt_comment.getText().toString().trim();

                if (isNetworkAvailable()) {
                    // The regex "\\n" matches newline characters, so each line break becomes an
                    // HTML <br /> tag. For example, "a\nb" is sent as "a<br />b".
                    data_comment = data_comment.toString().replaceAll("\\n" ,"<br />");
                    already_comment = data_comment;
                    postData_Comment(data_comment);
                } else {

                    Toast.makeText(ResultExam.this.getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();

                }

            }
        });
        ImageView img_di_close = (ImageView) dialog_send_comment.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_send_comment.cancel();
                
            }
        });



        dialog_send_comment.setCancelable(false);
        dialog_send_comment.show();
    }

    /**
     * Posts the comment with the stored credentials and exam_id. test_type is always sent as
     * "test", whatever the launching intent said.
     */
    public void postData_Comment(final String data_comment) {
        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_send_comment, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Reuses the shared jsonObject field, so after a comment response it no longer
                    // holds the exam result.
                    jsonObject = new JSONObject(response);


                    if (jsonObject.getString("success").equals("true")) {

                        Toast.makeText(ResultExam.this.getApplicationContext(),jsonObject.getString("message") , Toast.LENGTH_LONG).show();
                        dialog_send_comment.dismiss();

                    } else {
                        Toast.makeText(ResultExam.this.getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }


                } catch (JSONException e) {
                    // A malformed response is only logged. No toast is shown, and the comment
                    // dialog stays open.
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ResultExam.this.getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                // This value is fixed and does not come from the type_test field.
                params.put("test_type", "test");
                params.put("exam_id", exam_id);
                params.put("comment", data_comment);

                return params;
            }
        };

        requestQueue.add(request);

    }

    @Override
    public void onBackPressed() {
        // Leaving this screen always opens AllExam instead of returning to the previous activity,
        // and super.onBackPressed is never called.
        Intent intent_back = new Intent(this, AllExam.class);
        Bundle bundle = new Bundle();
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing AllExam instance in the task is brought
        // forward and the activities above it, this one included, are finished.
        intent_back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // type_exam comes from the result response. Before a response it is "", which selects
        // tab2.
        if(type_exam.equals("test")){
            bundle.putString("gototab", "tab1");
        }
        else
        { bundle.putString("gototab", "tab2"); }
        intent_back.putExtras(bundle);
        startActivity(intent_back);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes check only the first grant result. An empty array, which the platform
        // can deliver when the request is interrupted, counts as denied.
        switch (requestCode) {
            case ReadExternalRequestCode:
                // After the storage permission is granted, selectImage starts its own camera and
                // storage permission check before showing the picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                } else {
                    Toast.makeText(getApplicationContext(), "دسترسی داده نشد!", Toast.LENGTH_LONG).show();
                }
                break;
            // No further action follows this code; it only reports the outcome to the user.
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "دسترسی داده شد.", Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(), "دسترسی داده نشد.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns true when the app already has READ_EXTERNAL_STORAGE or runs below API 23, where
     * permissions are granted at install time. Otherwise it starts the request and returns false,
     * and the outcome arrives later in onRequestPermissionsResult.
     */
    public boolean checkPermission(final Context context)
    {
        // The context is cast to Activity for the rationale check and the request, so callers must
        // pass an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                }
                // Returns false even though a request was just started. The caller has to wait for
                // the callback with ReadExternalRequestCode, which calls selectImage on a grant.
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }




    //Update-Image
    private String image_to_string(Bitmap bitmap){
        // Compresses the bitmap as JPEG at quality 60 and returns the bytes as a Base64 string.
        // The DEFAULT flag inserts line breaks into long output.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 60 trades some image detail for a smaller upload, which matters because the
        // whole encoded image goes into one form field.
        bitmap.compress(Bitmap.CompressFormat.JPEG , 60 , outputStream);
        String ImageData = android.util.Base64.encodeToString(outputStream.toByteArray() , android.util.Base64.DEFAULT);
        return  ImageData;
    }

    /**
     * The picker opens only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted. If either is
     * denied, the listener does nothing and no message is shown.
     */
    void selectImage() {
        Dexter.withActivity(this)
                .withPermissions(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // areAllPermissionsGranted requires every permission in the request, so a partial
                // grant still blocks the picker.
                if (report.areAllPermissionsGranted()) {
                    showImagePickerOptions();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues the system request without showing any explanation first.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Lets the user choose between camera and gallery, and each choice starts ImagePickerActivity
     * for REQUEST_IMAGE.
     */
    private void showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.PickerOptionListener() {
            @Override
            public void onTakeCameraSelected() {
                launchCameraIntent();
            }

            @Override
            public void onChooseGallerySelected() {
                launchGalleryIntent();
            }
        });
    }

    /**
     * Option 0 is passed for the camera. The aspect-ratio lock is off, with a 1:1 ratio passed,
     * and the size is capped at 1000 by 1000 through the max_width and max_height extras.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(ResultExam.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        // setting maximum bitmap width, height
        intent.putExtra("set_bitmap_max_width_height", true);
        // The width and height caps only apply together with set_bitmap_max_width_height set to
        // true above.
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, REQUEST_IMAGE);
    }
    private void launchGalleryIntent() {
        // Option 1 is passed for the gallery. A 16:9 ratio is passed with the lock off, and no
        // maximum size extras are set.
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16);
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful REQUEST_IMAGE result is handled. A cancelled pick leaves the previous
        // bitmap unchanged.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            // The picked image comes back as a Uri under the "path" extra and is decoded at full
            // size by MediaStore into the field that the upload button sends.
            Uri uri = data.getParcelableExtra("path");
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // Makes the delete row visible in the current upload dialog. This relies on
                // di_upload_answer having been created, which holds because the picker is started
                // from that dialog's select button.
                LinearLayout ln_image_delete = (LinearLayout) di_upload_answer.findViewById(R.id.ln_image_delete);
                Button btn_delete_image= (Button) di_upload_answer.findViewById(R.id.btn_delete_image);
                ln_image_delete.setVisibility(LinearLayout.VISIBLE);
                Toast.makeText(getApplicationContext(), "تصویر انتخاب شد...", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
