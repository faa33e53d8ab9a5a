/*
 * Reads the stored user through DbHelper and, when there is one, posts its username and password
 * as form parameters to url_time_visite. The Volley queue is kept in a static field, so every
 * instance reuses the one queue created on the first call that has a user. The response and any
 * error are both ignored. Each runtimer call sends exactly one request, or none when no user is
 * stored.
 */
package com.zalbedor;

import android.content.Context;
import android.database.Cursor;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the server the stored user is online: posts the stored username and password to
 * url_time_visite. Callers create one per tick, so the request queue is shared.
 */
public class TimeUpdate {
    ApiUrl apiUrl = new ApiUrl();
    private static RequestQueue requestQueue;
    private Context context;

    public TimeUpdate(Context context) {
        // Keeping the application context means the static queue built from it does not hold the
        // Service or Activity that created this instance.
        this.context = context.getApplicationContext();
    }

    public void runtimer() {
        Cursor res = new DbHelper(context).query_user();
        // No active user: nothing to report.
        if (res.getCount() == 0) {
            res.close();
            return;
        }
        // Columns 1 and 2 of the user row are the username and the password, which is also how the
        // tests read them back.
        final String username = res.getString(1);
        final String password = res.getString(2);
        res.close();
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        // Both listeners are empty: the outcome of the report is never used.
        StringRequest request = new StringRequest(Request.Method.POST, apiUrl.url_time_visite, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these values as the form-encoded body of the POST.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("username", username);
                parameters.put("password", password);
                return parameters;
            }
        };
        requestQueue.add(request);
    }
}
