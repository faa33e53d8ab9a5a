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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The user's liked questions, filtered by lesson. Each row shows the test name and lesson and the
 * question's HTML in a WebView, as Notes does.
 */
public class FavoriteQ extends AppCompatActivity {
    private StringRequest request;
    private RequestQueue requestQueue;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    ProgressDialog dialog_load;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    private String username, password;
    // Lesson ids parallel to the spinner rows; index 0 is "all lessons" ("0").
    private String[] sp_id_lesson = new String[]{"0"};

    ListView listView;
    Spinner sp_lesson;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_q_main);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar = getSupportActionBar();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText("سوالات مورد علاقه");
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

        listView = (ListView) findViewById(R.id.list);
        sp_lesson = (Spinner) findViewById(R.id.sp_lesson);
        Button btn_search = (Button) findViewById(R.id.btn_search);

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_list(sp_id_lesson[sp_lesson.getSelectedItemPosition()]);
            }
        });

        load_lesson();
    }

    /**
     * url_favorite_load_lesson: response_lesson[] {id ("false" when none), title}. Then loads the
     * questions of all lessons.
     */
    private void load_lesson() {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_favorite_load_lesson, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                String[] titles = new String[]{"همه دروس"};
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_lesson");
                    int count = jsonArray.length();
                    if (!jsonArray.getJSONObject(0).getString("id").equals("false")) {
                        sp_id_lesson = new String[count + 1];
                        titles = new String[count + 1];
                        sp_id_lesson[0] = "0";
                        titles[0] = "همه دروس";
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            sp_id_lesson[i + 1] = jo.getString("id");
                            titles[i + 1] = jo.getString("title");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sp_lesson.setAdapter(new ArrayAdapter<String>(FavoriteQ.this, android.R.layout.simple_spinner_dropdown_item, titles));
                load_list("0");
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
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    /**
     * url_favoriteq_search POST lesson_id ("0" for all): response_favorite[] {q_id ("false" when
     * none), question (HTML), test_name, lesson}.
     */
    private void load_list(final String lesson_id) {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_favoriteq_search, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_favorite");
                    int count = jsonArray.length();
                    String[] title = new String[0];
                    String[] question = new String[0];
                    if (!jsonArray.getJSONObject(0).getString("q_id").equals("false")) {
                        title = new String[count];
                        question = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            title[i] = "آزمون: " + jo.getString("test_name") + " - " + jo.getString("lesson");
                            question[i] = jo.getString("question");
                        }
                    } else {
                        Toast.makeText(FavoriteQ.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    }
                    listView.setAdapter(new CustomListt(FavoriteQ.this, title, question));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
                params.put("lesson_id", lesson_id);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    /**
     * Rows over two parallel arrays: the title line and the question's HTML.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_title;
        private String[] arr_question;

        public CustomListt(Activity context, String[] arr_title, String[] arr_question) {
            super(context, R.layout.list_favorite_q, arr_title);
            this.context = context;
            this.arr_title = arr_title;
            this.arr_question = arr_question;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = context.getLayoutInflater().inflate(R.layout.list_favorite_q, null, true);
            TextView tv_title = (TextView) rowView.findViewById(R.id.tv_title);
            WebView wb_question = (WebView) rowView.findViewById(R.id.wb_question);
            tv_title.setText(arr_title[position]);
            String html = "<html><head><style type=\"text/css\">@font-face {" +
                    "font-family: MyFont;" +
                    "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")" +
                    "}" +
                    "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}" +
                    "</style></head><body>" + arr_question[position] + "</body></html>";
            wb_question.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            return rowView;
        }
    }

    private void show_load() {
        dialog_load = new ProgressDialog(FavoriteQ.this);
        dialog_load.setMessage("در حال بارگذاری");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(FavoriteQ.this, MainActivity.class);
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
        di = new Dialog(FavoriteQ.this);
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
