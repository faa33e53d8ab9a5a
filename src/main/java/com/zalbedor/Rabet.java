/*
 * Reads the launch intent's extras once in onCreate and leaves by one of three exits. It stays
 * open as the host of a WebView page, or it hands the link to another app and finishes, or it
 * starts an activity of this package and finishes. The two finishing paths make this screen a
 * pass-through that never shows its own layout.
 */
package com.zalbedor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Routes a tapped push notification (extras from MyFirebaseMessagingService). With open_link set,
 * the link opens in this screen's WebView when open_link_type is "in_app", otherwise in the
 * system's browser. Without a link, the activity of this package named by action_intent starts,
 * carrying put_extra_name = put_extra_value; an unknown name opens MainActivity.
 */
public class Rabet extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String open_link = in.getStringExtra("open_link");
        String open_link_type = in.getStringExtra("open_link_type");

        // An empty open_link counts the same as a missing one, so it falls through to the
        // action_intent routing.
        if (open_link != null && open_link.length() > 0) {
            // Calling equals on the literal copes with a missing open_link_type; null or any other
            // value takes the external path.
            if ("in_app".equals(open_link_type)) {
                setContentView(R.layout.about_us);
                WebView web = (WebView) findViewById(R.id.web);
                web.getSettings().setJavaScriptEnabled(true);
                web.getSettings().setDomStorageEnabled(true);
                // A plain WebViewClient makes links tapped inside the page load in this WebView
                // instead of leaving the app.
                web.setWebViewClient(new WebViewClient());
                web.loadUrl(open_link);
                // Returns without finish, so the activity stays as the page's host until the user
                // goes back.
                return;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(open_link)));
            } catch (ActivityNotFoundException e) {
                // When no app can handle the URI the error is only logged, and finish still runs,
                // so the tap ends with nothing shown.
                e.printStackTrace();
            }
            finish();
            return;
        }

        Class<?> target = MainActivity.class;
        String action_intent = in.getStringExtra("action_intent");
        if (action_intent != null && action_intent.length() > 0) {
            try {
                // The class is looked up inside this package; for example, "Score" resolves to
                // com.zalbedor.Score.
                Class<?> cls = Class.forName("com.zalbedor." + action_intent);
                // A class that exists but is not an Activity is ignored, and the target stays
                // MainActivity.
                if (Activity.class.isAssignableFrom(cls)) {
                    target = cls;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        Intent next = new Intent(this, target);
        String put_extra_name = in.getStringExtra("put_extra_name");
        if (put_extra_name != null && put_extra_name.length() > 0) {
            // If put_extra_value is absent, the extra is put with a null value.
            next.putExtra(put_extra_name, in.getStringExtra("put_extra_value"));
        }
        startActivity(next);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
