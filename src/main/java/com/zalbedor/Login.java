/*
 * Signs a user in and makes them the device's only stored user. onCreate builds the Volley queue,
 * with a TLSSocketFactory-based stack on API 16 to 19, opens DbHelper and checks that both trimmed
 * fields are filled. login then checks connectivity, queues a form POST and shows a non-cancelable
 * progress dialog. Volley delivers the reply on the main thread after login returns, so the
 * listeners find dialog_load already set. The stored row takes every field, password included,
 * from the server's reply rather than from the typed text.
 */
package com.zalbedor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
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

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sign-in screen. Posts username and password to url_login; on success the returned user is
 * stored locally as the active user (status "1") and MainActivity is opened. A new user is led to
 * MainWizard, whose last slide opens Register.
 */
public class Login extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl();
    private EditText txt_username, txt_password;
    private RequestQueue requestQueue;
    private StringRequest request;
    /**
     * Recreated on each login call and closed by the response or error listener of that call.
     */
    ProgressDialog dialog_load;
    DbHelper mydb;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // On API 16 to 19 the queue runs over a HurlStack built with TLSSocketFactory; if creating
        // that factory throws, the plain HurlStack is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, stack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }
        mydb = new DbHelper(this);

        txt_username = (EditText) findViewById(R.id.txt_username);
        txt_password = (EditText) findViewById(R.id.txt_password);
        Button btn_login = (Button) findViewById(R.id.btn_login);
        TextView tv_register = (TextView) findViewById(R.id.tv_register);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input of only spaces counts as empty and is rejected
                // with a toast.
                String username = txt_username.getText().toString().trim();
                String password = txt_password.getText().toString().trim();
                if (username.length() == 0) {
                    Toast.makeText(getApplicationContext(), "لطفا نام کاربری را وارد کنید", Toast.LENGTH_LONG).show();
                } else if (password.length() == 0) {
                    Toast.makeText(getApplicationContext(), "لطفا رمز عبور را وارد کنید", Toast.LENGTH_LONG).show();
                } else {
                    login(username, password);
                }
            }
        });
        tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MainWizard.class));
            }
        });
    }

    public void login(final String username, final String password) {
        // When offline, nothing is queued and no dialog is created.
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_SHORT).show();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_login, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // success is compared as the string true; any other value, including a boolean
                    // false, shows the server's message and stays on this screen.
                    if (jsonObject.getString("success").equals("true")) {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        // The new user replaces any active user and any stale copy of this user.
                        mydb.query_delete_row("user", "status", "0");
                        mydb.query_delete_row("user", "status", "1");
                        mydb.query_delete_row("user", "username", jsonObject.getString("username"));
                        // Every field is read before the insert, so a missing key throws
                        // JSONException and skips the insert and navigation, though the delete
                        // calls above it may already have run.
                        mydb.insert_user(
                                jsonObject.getString("user_id"),
                                jsonObject.getString("username"),
                                jsonObject.getString("password"),
                                jsonObject.getString("name"),
                                jsonObject.getString("family"),
                                jsonObject.getString("mobile"),
                                jsonObject.getString("grade_id"),
                                jsonObject.getString("gender"),
                                jsonObject.getString("avatar"),
                                "1");
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        // Drops a MainActivity left below this screen without a user.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // finish removes the login screen; dialog_load is still dismissed after
                        // the try.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This sits outside the try, so success, refusal and parse errors all close the
                // dialog.
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts both come here; the dialog closes and the fields
                // keep their text.
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                return hashMap;
            }
        };
        // Each attempt gets 50000 ms, with Volley's default retry count and backoff, so a slow
        // server keeps the dialog up for a long time.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);

        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        // Back cannot close it; the negative button only hides the dialog and does not cancel the
        // request, whose listener still runs.
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بستن", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping with Calligraphy lets its font injection reach the views inflated by this
        // screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * True only when an active network reports itself connected; the server's reachability is not
     * tested.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
