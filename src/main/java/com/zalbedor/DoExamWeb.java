/*
 * Builds the exam page address from the stored user's credentials and whichever intent extras are
 * present, then loads it in a WebView with scripts on. A private WebViewClient keeps navigation
 * inside the view and shows the loading dialog until each page finishes. onCreate calls the two
 * hooks that subclasses override.
 */
package com.zalbedor;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

/**
 * Runs a multiple-choice exam as the server's web page (url_exam_doexam_web) in a WebView, for
 * the stored user, with the extras test_id and package_id (test_name too, when given) in the
 * query. DoExamDescWeb, DoExamFullWeb and DoExamOrderWeb differ only in page and title.
 */
public class DoExamWeb extends ScreenActivity {

    /**
     * Hook read once in onCreate; subclasses return another page address.
     */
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
        set_layout(R.layout.about_us);
        set_title(exam_title(), 18);
        read_user().close();

        WebView mywebview = (WebView) findViewById(R.id.web);
        WebSettings webSettings = mywebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Overview mode with a wide viewport zooms a page wider than the screen out to fit its
        // width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        mywebview.setHorizontalScrollBarEnabled(false);

        if (isNetworkAvailable()) {
            show_load("در حال بارگذاری ...");

            // appendQueryParameter percent-encodes each value; with only test_id 12 given,
            // test_id=12 follows the username and password parameters.
            Uri.Builder url = Uri.parse(exam_url()).buildUpon()
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("password", password);
            for (String name : new String[]{"test_id", "package_id", "test_name"}) {
                String value = getIntent().getStringExtra(name);
                // Absent extras are left out instead of being sent as null.
                if (value != null) {
                    url.appendQueryParameter(name, value);
                }
            }
            // The client is set before loadUrl, so the first page's finish already reaches
            // onPageFinished and closes the dialog.
            mywebview.setWebViewClient(new MyWebViewClient());
            mywebview.loadUrl(url.build().toString());
        } else {
            dialog_connection();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links stay inside the WebView.
            view.loadUrl(url);
            if (!dialog_load.isShowing()) {
                dialog_load.show();
            }
            // Returns true because the URL was already loaded by hand above, so the WebView does
            // not load it a second time.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The check skips closing a dialog that is already closed, since onPageFinished can
            // run more than once for one load.
            if (dialog_load.isShowing()) {
                dialog_load.dismiss();
            }
        }
    }
}
