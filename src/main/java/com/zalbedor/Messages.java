/*
 * Shows the logged-in user's received messages in a list. onCreate sets a right-to-left layout and
 * a custom action-bar title, and builds a Volley queue, using a custom TLS socket factory on API
 * 16 to 19. It then reads the stored username and password from the local database and, if a
 * network is connected, posts them to the message endpoint while a non-cancelable progress dialog
 * is shown. The response handler parses the returned array into three parallel arrays for the
 * inner list adapter. A failed request or a missing connection opens a dialog whose button
 * restarts the activity with its own intent.
 */
package com.zalbedor;

import android.app.Activity;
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Messages extends AppCompatActivity {
    private StringRequest request;
    private RequestQueue requestQueue;
    public Handler mHandler;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    ArrayList<String> items;
    public boolean continue_or_stop;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private String[] date_msg, title, message;
    ListView listView;
    ProgressDialog dialog_load;
    ArrayAdapter<String> adapter;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();

    /**
     * setLayoutDirection needs API 17, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_message_main);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);


        ActionBar actionBar = getSupportActionBar();


        listView = (ListView) findViewById(R.id.list);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        TextView textView = new TextView(getApplicationContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        textView.setLayoutParams(params);
        textView.setText("پیام های دریافتی");
        textView.setTextSize(21);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(font);


        // Showing only the custom view replaces the default title with the text view built above.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Older devices need a socket factory that enables newer TLS versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack stack = null;
            try {
                // If the TLS factory cannot be created, either catch falls back to a default
                // HurlStack, so the queue is still built.
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }

            // The cast picks the HttpStack overload of newRequestQueue.
            requestQueue = Volley.newRequestQueue(this, (HttpStack) stack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }


        mydb = new DbHelper(Messages.this);
        Cursor cursor = mydb.query_user();
        // Columns 1 and 2 of the user row are read as username and password; both are captured by
        // getParams below.
        String username = cursor.getString(1);
        final String password = cursor.getString(2);
        cursor.close();

        if (isNetworkAvailable() == true) {

            // A POST whose form body comes from getParams.
            request = new StringRequest(Request.Method.POST, apiUrl.url_message, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_message");



                        int count = jsonArray1.length();

                        // The server marks an empty result with a first entry whose msgid is
                        // "false". An empty array makes getJSONObject(0) throw JSONException,
                        // which is caught below and leaves the list empty.
                        if (jsonArray1.getJSONObject(0).getString("msgid").equals("false")){
                            Toast.makeText(Messages.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                        }else {
                            date_msg = new String[count];
                            title = new String[count];
                            message = new String[count];
                            // The adapter is rebuilt and set on each pass over the same arrays;
                            // the one set after the last entry is filled shows all count rows.
                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                date_msg[i] = jsonObject1.getString("date_send");
                                title[i] = jsonObject1.getString("title");
                                message[i] = jsonObject1.getString("message");
                                CustomListt listt = new CustomListt(Messages.this, date_msg, title, message);
                                listView.setAdapter(listt);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both a successful parse and a JSON error, so the progress dialog
                    // always closes once a response arrives.
                    dialog_load.dismiss();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // The endpoint receives the credentials as form fields named username and
                    // password.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            requestQueue.add(request);

            // Volley delivers callbacks on the main thread after onCreate returns, so dialog_load
            // is already assigned when the listeners dismiss it.
            dialog_load = new ProgressDialog(Messages.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The only way out of the non-cancelable dialog: it opens MainActivity without
            // finishing this activity.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Messages.this, MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();

        } else {
            dialog_connection();
        }

    }

    /**
     * The titles array is passed to the superclass, so the row count equals its length; dates and
     * bodies are indexed by the same position.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        private String msg_date[];
        private String msg_title[];
        private String msg_message[];



        public CustomListt(Activity context, String[] mession_date, String[] mession_title, String[] mession_message) {
            super(context, R.layout.list_message, mession_title);
            this.context = context;
            this.msg_date = mession_date;
            this.msg_title = mession_title;
            this.msg_message = mession_message;

        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated for every call, and convertView is never reused.
            View rowView = inflater.inflate(R.layout.list_message, null, true);

            TextView text_date = (TextView) rowView.findViewById(R.id.date_msg);
            TextView text_title = (TextView) rowView.findViewById(R.id.title_msg);

            text_date.setText(msg_date[position]);
            text_title.setText(msg_title[position]);


            HtmlTextView htmlTextView = (HtmlTextView) rowView.findViewById(R.id.message_body);
            String html = msg_message[position];
            // The message body is rendered as HTML, with img tags resolved from app resources.
            htmlTextView.setHtml(html,new HtmlResImageGetter(htmlTextView));

            return rowView;

        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) arrow enabled in onCreate acts like the back button.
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
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A non-cancelable dialog whose retry button finishes the activity and restarts it with the
     * same intent, so the whole load runs again from onCreate.
     */
    private void dialog_connection() {
        di = new Dialog(Messages.this );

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
