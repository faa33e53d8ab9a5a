package com.zalbedor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Runs a multiple-choice exam as the server's web page (url_exam_doexam_web) in a WebView, for
 * the stored user, with the extras test_id and package_id (test_name too, when given) in the
 * query. DoExamDescWeb, DoExamFullWeb and DoExamOrderWeb differ only in page and title.
 */
public class DoExamWeb extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl();
    private String username;
    private String password;
    Dialog di;
    ProgressDialog pd;
    DbHelper mydb;

    protected String exam_url() {
        return apiUrl.url_exam_doexam_web;
    }

    protected String exam_title() {
        return "آزمون چهار گزینه ای";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar bn = getSupportActionBar();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textview = new TextView(getApplicationContext());
        textview.setLayoutParams(new RelativeLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT));
        textview.setText(exam_title());
        textview.setTextSize(18);
        textview.setTextColor(0xFFFFFFFF);
        textview.setTypeface(font);
        bn.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bn.setCustomView(textview);
        bn.setDisplayHomeAsUpEnabled(true);

        mydb = new DbHelper(this);
        Cursor userinfo = mydb.query_user();
        username = userinfo.getString(1);
        password = userinfo.getString(2);

        WebView mywebview = (WebView) findViewById(R.id.web);
        WebSettings webSettings = mywebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        mywebview.setHorizontalScrollBarEnabled(false);

        if (isNetworkAvailable()) {
            pd = new ProgressDialog(this);
            pd.setMessage("در حال بارگذاری ...");
            pd.setCancelable(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(DoExamWeb.this, MainActivity.class));
                }
            });
            pd.show();

            Uri.Builder url = Uri.parse(exam_url()).buildUpon()
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password);
            for (String name : new String[]{"test_id", "package_id", "test_name"}) {
                String value = getIntent().getStringExtra(name);
                if (value != null) {
                    url.appendQueryParameter(name, value);
                }
            }
            mywebview.setWebViewClient(new MyWebViewClient());
            mywebview.loadUrl(url.build().toString());
        } else {
            dialog_connection();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links stay inside the WebView.
            view.loadUrl(url);
            if (!pd.isShowing()) {
                pd.show();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btnretry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = getIntent();
                finish();
                startActivity(in);
            }
        });
        di.setCancelable(false);
        di.show();
    }
}
