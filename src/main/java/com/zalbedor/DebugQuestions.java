/*
 * Shows the debugging-clinic questions page for the current user's grade inside a WebView, under a
 * right-to-left layout with a custom action bar title. onCreate reads grade_id from the first
 * active user row in DbHelper, then, if a network is connected, shows a progress dialog and loads
 * the page with that grade as the gid parameter. With no connection it shows a retry dialog that
 * restarts the activity. The inner WebViewClient keeps link navigation inside the WebView and
 * shows or hides the shared progress dialog as pages load. The Up button opens Debugging.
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

public class DebugQuestions extends AppCompatActivity {
    /**
     * Created only on the online path, which is also the only path that installs MyWebViewClient,
     * so the client never sees it unset.
     */
    ProgressDialog pd;
    private String username, password, grade_id;
    DbHelper mydb;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    Dialog di;
    ApiUrl apiUrl = new ApiUrl();
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        //==============get action bar and add custom title on action bar==============//
        ActionBar actionBar = getSupportActionBar();

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView tv = new TextView(getApplicationContext());

        RelativeLayout.LayoutParams lp = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        tv.setLayoutParams(lp);
        tv.setText("سوالات کلینیک رفع اشکال");
        tv.setTextSize(18);

        tv.setTextColor(Color.WHITE);
        tv.setTypeface(font);

        // Showing only the custom view replaces the default title with the TextView built above.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(tv);
        actionBar.setDisplayHomeAsUpEnabled(true);
        //=============end action bar===============//


        mydb = new DbHelper(DebugQuestions.this);
        // Requires at least one user row with status 0 or 1; otherwise the cursor has no first row
        // and the getString calls throw.
        Cursor cur = mydb.query_user();
        username = cur.getString(1);
        password = cur.getString(2);
        grade_id = cur.getString(6);
        cur.close();
        WebView WEB = (WebView) findViewById(R.id.web);
        WEB.getSettings().setPluginState(WebSettings.PluginState.ON);
        WEB.getSettings().setJavaScriptEnabled(true);
        WEB.setHorizontalScrollBarEnabled(false);
        WEB.getSettings().setDomStorageEnabled(true);
        WEB.getSettings().setLoadWithOverviewMode(true);
        WEB.getSettings().setUseWideViewPort(true);
        WEB.getSettings().setDefaultTextEncodingName("utf-8");
        if (isNetworkAvailable()) {
            pd = new ProgressDialog(DebugQuestions.this);
            pd.setMessage("در حال بارگذاری ...");
            pd.setCancelable(false);
            // The back button launches MainActivity without finishing this activity.
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(DebugQuestions.this, MainActivity.class);
                    startActivity(i);
                }
            });
            pd.show();
            WEB.setWebViewClient(new DebugQuestions.MyWebViewClient());
            // The grade is appended with a leading "&", so it is joined onto the query string
            // already present in the base URL.
            WEB.loadUrl(apiUrl.url_debug_questions+"&gid=" + grade_id);
        } else {
            dialog_connection();
        }
    }
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation inside this WebView; the
            // progress dialog is shown again until onPageFinished.
            view.loadUrl(url);
            if (!pd.isShowing()) {
                pd.show();
            }
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the dialog once a page finishes loading; the isShowing check avoids dismissing
            // it twice.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    private boolean isNetworkAvailable() {
        connectivityManager = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE));
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts as online only when an active network exists and reports itself connected.
        return ((activeNetworkInfo != null) && (activeNetworkInfo.isConnected()));

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up opens Debugging through a new intent instead of the default up navigation.
                Intent intent = new Intent(getApplicationContext(), Debugging.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button myButton = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reuses the same intent and restarts the activity, so onCreate checks the
                // network again.
                Intent intent = getIntent();
                di.dismiss();
                finish();
                startActivity(intent);

            }
        });
        // Not cancelable, so leaving this dialog means pressing retry.
        di.setCancelable(false);
        di.show();
    }
}
