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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Answer sheet of a descriptive exam, opened from ResultExamDesc: every question with its
 * descriptive answer, all in one WebView. Extras: exam_id, test_id, test_name, lesson, type_test.
 */
public class AnswerExamDesc extends AppCompatActivity {
    private StringRequest request;
    private RequestQueue requestQueue;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    ProgressDialog dialog_load;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    private String username, password, exam_id;

    WebView wb_answer;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_exam_desc);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        exam_id = getIntent().getStringExtra("exam_id");
        String test_name = getIntent().getStringExtra("test_name");
        String lesson = getIntent().getStringExtra("lesson");

        ActionBar actionBar = getSupportActionBar();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText("پاسخنامه تشریحی");
        textView.setTextSize(21);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(font);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Older devices need a socket factory that enables newer TLS versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack stack = null;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, (HttpStack) stack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        mydb = new DbHelper(this);
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();

        TextView tv_test_name = (TextView) findViewById(R.id.tv_test_name);
        tv_test_name.setText("آزمون: " + test_name + " - " + lesson);
        wb_answer = (WebView) findViewById(R.id.wb_answer);

        load_answer();
    }

    /**
     * url_exam_desc_answer POST exam_id: response_test_question[] {q_id ("false" when none),
     * question (HTML), answer (HTML)}.
     */
    private void load_answer() {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_exam_desc_answer, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_test_question");
                    if (jsonArray.getJSONObject(0).getString("q_id").equals("false")) {
                        Toast.makeText(AnswerExamDesc.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    } else {
                        StringBuilder body = new StringBuilder();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            body.append("<h4>سوال ").append(i + 1).append("</h4>").append(jo.getString("question"))
                                    .append("<h4>پاسخ</h4>").append(jo.getString("answer")).append("<hr>");
                        }
                        String html = "<html><head><style type=\"text/css\">@font-face {" +
                                "font-family: MyFont;" +
                                "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")" +
                                "}" +
                                "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}" +
                                "</style></head><body dir=\"rtl\">" + body + "</body></html>";
                        wb_answer.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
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
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("exam_id", exam_id);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    private void show_load() {
        dialog_load = new ProgressDialog(AnswerExamDesc.this);
        dialog_load.setMessage("در حال بارگذاری");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(AnswerExamDesc.this, MainActivity.class);
                startActivity(intent);
            }
        });
        dialog_load.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void dialog_connection() {
        di = new Dialog(AnswerExamDesc.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button button = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myintentretry = getIntent();
                finish();
                startActivity(myintentretry);
            }
        });
        di.setCancelable(false);
        di.show();
    }
}
