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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * What the single screens share: the right-to-left layout, the custom action-bar title, the
 * Calligraphy fonts, the home arrow (it acts as back), the Volley queue (with the TLS socket
 * factory on old devices), the stored user, POST requests carrying that user's username and
 * password, the loading dialog (its "بازگشت" button leads to MainActivity) and the
 * no-connection dialog whose retry restarts the screen. Each screen calls the pieces it uses.
 */
public abstract class ScreenActivity extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl();
    DbHelper mydb;
    protected String username, password;
    protected RequestQueue requestQueue;
    ProgressDialog dialog_load;
    Dialog di;

    /** Sets the layout and lays the window out right to left. */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void set_layout(int layout) {
        setContentView(layout);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /** The action bar shows title in white IRANSans of size 21, with the home arrow. */
    protected void set_title(String title) {
        set_title(title, 21);
    }

    protected void set_title(String title, float size) {
        ActionBar actionBar = getSupportActionBar();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText(title);
        textView.setTextSize(size);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(font);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Makes requestQueue. */
    protected void make_queue() {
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
    }

    /**
     * Opens mydb and reads the stored user's username and password; returns the user row, still
     * open, for the screens that read more of it; the caller closes it.
     */
    protected Cursor read_user() {
        mydb = new DbHelper(this);
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        return cursor;
    }

    /**
     * A POST to url of the extra params plus the stored username and password (read when the
     * request is sent, so a changed password goes with later requests).
     */
    protected StringRequest user_request(String url, final Map<String, String> extra,
                                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        return new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.putAll(extra);
                return params;
            }
        };
    }

    /** An error listener that only closes the loading dialog. */
    protected Response.ErrorListener dismiss_load() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
            }
        };
    }

    /** load(url, no extra params, listener). */
    protected void load(String url, Response.Listener<String> listener) {
        load(url, Collections.<String, String>emptyMap(), listener);
    }

    /** Offline: the no-connection dialog. Online: send(url, extra, listener). */
    protected void load(String url, Map<String, String> extra, Response.Listener<String> listener) {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        send(url, extra, listener);
    }

    /**
     * Queues user_request(url, extra, listener), an error only closing the loading dialog, and
     * shows the loading dialog. The listener closes it.
     */
    protected void send(String url, Map<String, String> extra, Response.Listener<String> listener) {
        requestQueue.add(user_request(url, extra, listener, dismiss_load()));
        show_load();
    }

    /** The loading dialog, "در حال بارگذاری". */
    protected void show_load() {
        show_load("در حال بارگذاری");
    }

    /** The loading dialog with that message; its "بازگشت" button opens MainActivity. */
    protected void show_load(String message) {
        show_load(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(ScreenActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows dialog_load, a progress dialog with that message that cannot be cancelled; when back
     * is not null, it has a "بازگشت" button that runs back.
     */
    protected void show_load(String message, DialogInterface.OnClickListener back) {
        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage(message);
        dialog_load.setCancelable(false);
        if (back != null)
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", back);
        dialog_load.show();
    }

    //the home arrow acts as back
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /** The no-connection dialog; its retry button restarts the screen with the same intent. */
    protected void dialog_connection() {
        di = new Dialog(this);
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
