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
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A textbook (content) page: its details and its files. The files are listed through
 * RecyclerViewAdapterTextbookFile in a RecyclerViewEmptySupport (its empty view shows when there
 * are none); tapping a file opens it in Pdf. Extras: textbook_id, textbook_id_number (only from
 * the textbook list).
 */
public class TextbookDetails extends AppCompatActivity {
    private StringRequest request;
    private RequestQueue requestQueue;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    ProgressDialog dialog_load;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    private String username, password, textbook_id;

    private ArrayList<String> a_file_id = new ArrayList<>();
    private ArrayList<String> a_file_type = new ArrayList<>();
    private ArrayList<String> a_file_title = new ArrayList<>();
    private ArrayList<String> a_file_size = new ArrayList<>();
    private ArrayList<String> a_file_name = new ArrayList<>();
    private ArrayList<String> a_file_src = new ArrayList<>();

    TextView tv_title, tv_lesson, tv_grade, tv_type, tv_description;
    RecyclerViewEmptySupport list_file;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textbook_details);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        textbook_id = getIntent().getStringExtra("textbook_id");
        String textbook_id_number = getIntent().getStringExtra("textbook_id_number");

        ActionBar actionBar = getSupportActionBar();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText(textbook_id_number != null ? "کد محتوا: " + textbook_id_number : "جزئیات محتوا");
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

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_lesson = (TextView) findViewById(R.id.tv_lesson);
        tv_grade = (TextView) findViewById(R.id.tv_grade);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_description = (TextView) findViewById(R.id.tv_description);
        list_file = (RecyclerViewEmptySupport) findViewById(R.id.list_file);
        list_file.setLayoutManager(new LinearLayoutManager(this));
        list_file.setEmptyView(findViewById(R.id.tv_empty));

        // The adapter has no click handling of its own: each row gets one as it is attached.
        list_file.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = list_file.getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION)
                            open_file(position);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
            }
        });

        load_details();
    }

    private void open_file(int position) {
        // The server sends "n" as the source of a file this user may not open.
        if (a_file_src.get(position).equals("n")) {
            Toast.makeText(TextbookDetails.this, "این فایل در دسترس شما نیست", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(TextbookDetails.this, Pdf.class);
        intent.putExtra("textbook_file_src", a_file_src.get(position));
        intent.putExtra("textbook_file_demo_name", a_file_name.get(position));
        startActivity(intent);
    }

    /**
     * url_textbook_details POST textbook_id: response_textbook_details[0] {textbook_id ("false"
     * when not found, then message), title, lesson, grade, type, description (HTML)}. Then loads
     * the files.
     */
    private void load_details() {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_textbook_details, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                try {
                    JSONObject jo = new JSONObject(response).getJSONArray("response_textbook_details").getJSONObject(0);
                    if (jo.getString("textbook_id").equals("false")) {
                        Toast.makeText(TextbookDetails.this, jo.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    tv_title.setText(jo.getString("title"));
                    tv_lesson.setText("درس: " + jo.getString("lesson"));
                    tv_grade.setText("پایه: " + jo.getString("grade"));
                    tv_type.setText("نوع: " + jo.getString("type"));
                    tv_description.setText(Html.fromHtml(jo.getString("description")));
                    load_files();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
                params.put("textbook_id", textbook_id);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    /**
     * url_textbook_list_file POST textbook_id: response_textbook_file[] {file_id ("false" when
     * none), file_type, file_title, file_size, file_name, file_src ("n" when not open to the user)}.
     */
    private void load_files() {
        request = new StringRequest(Request.Method.POST, apiUrl.url_textbook_list_file, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                a_file_id.clear();
                a_file_type.clear();
                a_file_title.clear();
                a_file_size.clear();
                a_file_name.clear();
                a_file_src.clear();
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_textbook_file");
                    if (!jsonArray.getJSONObject(0).getString("file_id").equals("false")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            a_file_id.add(jo.getString("file_id"));
                            a_file_type.add(jo.getString("file_type"));
                            a_file_title.add(jo.getString("file_title"));
                            a_file_size.add(jo.getString("file_size"));
                            a_file_name.add(jo.getString("file_name"));
                            a_file_src.add(jo.getString("file_src"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list_file.setAdapter(new RecyclerViewAdapterTextbookFile(TextbookDetails.this,
                        a_file_id, a_file_type, a_file_title, a_file_size, a_file_name, a_file_src));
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
                params.put("textbook_id", textbook_id);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    private void show_load() {
        dialog_load = new ProgressDialog(TextbookDetails.this);
        dialog_load.setMessage("در حال بارگذاری");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(TextbookDetails.this, MainActivity.class);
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
        di = new Dialog(TextbookDetails.this);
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
