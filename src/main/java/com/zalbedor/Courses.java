/*
 * Shows a courses web page inside a WebView, signed in through the stored username and password
 * sent as URL query parameters. onCreate reads the credentials from DbHelper, configures the
 * WebView, and loads the page only when a network connection is up. A shared progress dialog pd is
 * shown at start, shown again on each in-page link, and hidden when a page finishes loading,
 * through MyWebViewClient. When offline, a non-cancelable dialog offers a retry that restarts the
 * activity.
 */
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

public class Courses extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl();
    private String username;
    private String password;
    private String user_id;
    Dialog di;
    private NetworkInfo activeNetworkInfo;
    ProgressDialog pd;
    DbHelper mydb;
    private ConnectivityManager connectivityManager;


    /**
     * Reads the credentials, sets up the title bar and WebView, then either loads the page with a
     * progress dialog or shows the connection dialog.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar bn = getSupportActionBar();

        //set title for the action bar
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textview = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        textview.setLayoutParams(layoutParams);
        textview.setText("دوره های آموزشی");
        textview.setTextSize(18);
        textview.setTextColor(0xFFFFFFFF);
        textview.setTypeface(font);
        bn.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bn.setCustomView(textview);

        bn.setDisplayHomeAsUpEnabled(true);
        mydb = new DbHelper(this);
        // Columns 0, 1 and 2 are read as user id, username and password. With no move call first,
        // query_user must return a cursor already on a row.
        Cursor userinfo = mydb.query_user();
        username = userinfo.getString(1);
        password = userinfo.getString(2);
        user_id = userinfo.getString(0);
        userinfo.close();

        WebView mywebview = (WebView) findViewById(R.id.web);
        WebSettings webSettings = mywebview.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // JavaScript and DOM storage are switched on for the loaded page's scripts. Overview mode
        // with a wide viewport fits the page width to the screen.
        webSettings.setJavaScriptEnabled(true);
        mywebview.setHorizontalScrollBarEnabled(false);
        mywebview.getSettings().setDomStorageEnabled(true);
        mywebview.getSettings().setLoadWithOverviewMode(true);
        mywebview.getSettings().setUseWideViewPort(true);
        mywebview.getSettings().setDefaultTextEncodingName("utf-8");


        if (isNetworkAvailable()) {

            // pd is created only in this branch, and MyWebViewClient is attached only here too, so
            // pd is never null when its callbacks run.
            pd = new ProgressDialog(this);
            pd.setMessage("در حال بارگذاری ...");
            pd.setCancelable(false);
            // The back button opens MainActivity while the page keeps loading.
            pd.setButton(pd.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent in = new Intent(Courses.this, MainActivity.class);
                    startActivity(in);
                }
            });
            pd.show();

            mywebview.setWebViewClient(new MyWebViewClient());
            // The password is percent-encoded so characters such as "&" or "#" cannot split the
            // query string.
            mywebview.loadUrl(apiUrl.url_courses + "/?username=" + username + "&password=" + Uri.encode(password));

        } else {
            dialog_connection();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item is the up arrow enabled in onCreate and acts like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
        // Wrapping the base context lets Calligraphy apply its font settings to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Gives false when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The dialog cannot be cancelled. Retry finishes the activity and relaunches the same intent,
     * which reruns onCreate and the connection check.
     */
    private void dialog_connection() {
        di = new Dialog(Courses.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button btnretry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = getIntent();
                di.dismiss();
                finish();
                startActivity(in);
            }
        });

        di.setCancelable(false);
        di.show();
    }
}
