/*
 * Shows a paged list of the user's debugging threads loaded from a server, with a lesson filter
 * spinner and a row of page buttons. onCreate reads the stored username and password through
 * DbHelper, then calls load_list. load_list posts those credentials with a lesson id and page
 * number through Volley. It fills static parallel arrays from the reply, binds them to the
 * ListView through CustomListt, and fills the spinner through Sp_Lesson_ar. The page-button
 * listener, the search button and row clicks all read this shared state: the row arrays,
 * sp_id_lesson_search and the buttons in ln_counter.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Each load_list call replaces the row and spinner state, and the ListView and spinner adapters
 * are rebound from it, so the click handlers always index the latest response.
 */
public class Debugging extends AppCompatActivity {
    public static final int REQUEST_IMAGE = 100;

    ApiUrl apiUrl = new ApiUrl();

    private RequestQueue requestQueue;
    private StringRequest request;

    DbHelper mydb;

    private String username, password;

    private JSONArray jsonArray1;
    private JSONObject jsonObject;

    private Spinner sp_lesson;
    private String[] sp_id_lesson, sp_value_lesson;

    private int page_num = 0;
    private ProgressDialog dialog;
    private Button btn_search;
    private Dialog di, di_debugging;

    private String path_file, respon_json = "0";
    private ProgressDialog dialog_load, dialog_prgress_voice;

    /**
     * Parallel arrays, one slot per row of the current response, indexed by list position. They
     * are static, so they are shared by every instance of this activity, and each successful load
     * replaces all of them together.
     */
    private static String[] ar_debug_id, ar_test_title, ar_q_id, ar_test_id, ar_lesson, ar_count_msg, ar_date, ar_status, ar_type_question, status_debug;

    private boolean running;
    ListView list;
    public Handler mHandler;

    private Bitmap bitmap;
    Uri mImageUrl;
    MediaRecorder mediaRecorder;
    final int ReadExternalRequestCode = 200;
    final int IMG_REQUEST = 1;
    final int REQUEST_CAMERA = 2;
    final int REQUEST_PERMISSION_CODE = 1000;

    private LinearLayout ln_count_test, ln_field, ln_paging, ln_counter;
    private String[] sp_id_package, sp_value_package, sp_message_package;
    private String package_id_user, package_id_lesson, package_id_grade;
    private String[] sp_id_grade, sp_value_grade;
    /**
     * Lesson ids parallel to sp_value_lesson_search and to the spinner positions. The field stays
     * null until a response has carried a lesson list, and the page-button listener checks for
     * that.
     */
    private String[] sp_id_lesson_search, sp_value_lesson_search;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;

    private String uploadFilePath = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/";
    int serverResponseCode = 0;
    private long pauseoffset;
    public boolean continue_or_stop;

    private Chronometer cr_timer;

    private String file_name_voice;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_debugging_main);

        // Forces right-to-left layout for the whole window. View.setLayoutDirection needs API 17,
        // which is why onCreate carries the RequiresApi annotation.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar actionBar = getSupportActionBar();

        list = findViewById(R.id.list);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        // The action bar title is a custom TextView using the bundled asset font, shown through
        // DISPLAY_SHOW_CUSTOM in place of the default title.
        TextView tvv = new TextView(getApplicationContext());

        tvv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvv.setText("رفع اشکال");
        tvv.setTextSize(21);
        tvv.setTextColor(Color.WHITE);
        tvv.setTypeface(font);

        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(tvv);

        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 16 to 19 the queue is built on a HurlStack using TLSSocketFactory. If that
        // factory cannot be constructed, either exception falls back to a plain HurlStack, so
        // requestQueue is still created and load_list can use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }

            requestQueue = Volley.newRequestQueue(this, stack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        sp_lesson = findViewById(R.id.sp_lesson);
        ln_field = findViewById(R.id.ln_lesson);

        btn_search = findViewById(R.id.btn_search);

        ln_paging = findViewById(R.id.ln_paging);
        ln_counter = findViewById(R.id.ln_answer);

        // The clicked position i indexes ar_debug_id directly. This works because the adapter was
        // built from those same arrays in the latest load_list response.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(Debugging.this, DebuggingComment.class);

                intent.putExtra("debug_id", ar_debug_id[i]);
                startActivity(intent);
            }
        });

        mydb = new DbHelper(this);

        // Columns 1 and 2 of the returned cursor are read as username and password with no
        // moveToFirst call. The cursor must already sit on a row, or getString throws. Both values
        // must be set before any request, because getParams reads them.
        Cursor c_user = mydb.query_user();

        username = c_user.getString(1);
        password = c_user.getString(2);
        c_user.close();

        // The first load asks for lesson "0" and page "0". The first page button later sends page
        // "1".
        load_list("0", "0");

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected spinner position indexes sp_id_lesson_search. Clearing ln_counter
                // first makes the next response rebuild the page buttons, and the page resets to
                // "0".
                String lesson_id = sp_id_lesson_search[sp_lesson.getSelectedItemPosition()];
                ln_counter.removeAllViews();
                load_list(lesson_id, "0");
            }
        });
    }

    /**
     * Sends one POST for the given lesson id and page number, then shows a modal progress dialog
     * until Volley calls back. Both values are strings because they go straight into the form
     * parameters.
     */
    public void load_list(final String lid, final String page_number) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);

                        jsonArray1 = jsonObject.getJSONArray("response_debugging");
                        int len = jsonArray1.length();

                        // The server signals an empty result with a first element whose debug_id
                        // is "false". An empty array makes getJSONObject(0) throw JSONException,
                        // which lands in the catch below, so no toast is shown.
                        if (!jsonArray1.getJSONObject(0).getString("debug_id").equals("false")) {

                            JSONArray jsonArray_lesson = jsonObject.getJSONArray("response_debugging_lesson");

                            int len2 = jsonArray_lesson.length();
                            // The lesson list uses the same "false" marker. When that marker is
                            // present, the previous spinner contents and sp_id_lesson_search stay
                            // as they were.
                            if (!jsonArray_lesson.getJSONObject(0).getString("id").equals("false")) {
                                sp_id_lesson_search = new String[len2];
                                sp_value_lesson_search = new String[len2];
                                for (int i = 0; i < len2; i++) {
                                    JSONObject result = jsonArray_lesson.getJSONObject(i);
                                    sp_id_lesson_search[i] = result.getString("id");
                                    sp_value_lesson_search[i] = result.getString("title");
                                }
                                Sp_Lesson_ar customAdapter_lesson = new Sp_Lesson_ar(Debugging.this, R.layout.sp_search_test, sp_value_lesson_search);
                                sp_lesson.setAdapter(customAdapter_lesson);
                                // Restores the spinner to the lesson that was requested. If no id
                                // matches, for example "0" on the first load, the spinner keeps
                                // its default first item. If ids repeat, the last match wins.
                                for (int i = 0; i < len2; i++) {
                                    if (sp_id_lesson_search[i].equals(lid)) {
                                        sp_lesson.setSelection(i);
                                    }
                                }

                                ln_field.setVisibility(View.VISIBLE);
                            }
                            // All ten row arrays are sized to len and filled in the same loop, so
                            // index i describes the same thread in every array.
                            ar_debug_id = new String[len];
                            ar_test_title = new String[len];

                            ar_test_id = new String[len];
                            ar_q_id = new String[len];
                            ar_lesson = new String[len];

                            ar_count_msg = new String[len];
                            ar_date = new String[len];

                            ar_status = new String[len];

                            ar_type_question = new String[len];
                            status_debug = new String[len];

                            for (int i = 0; i < len; i++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                ar_debug_id[i] = jsonObject1.getString("debug_id");
                                ar_test_title[i] = jsonObject1.getString("test_name");

                                ar_test_id[i] = jsonObject1.getString("test_id");
                                ar_q_id[i] = jsonObject1.getString("q_id");
                                ar_lesson[i] = jsonObject1.getString("lesson");

                                ar_count_msg[i] = jsonObject1.getString("count_message");
                                ar_date[i] = jsonObject1.getString("date_send");
                                ar_status[i] = jsonObject1.getString("status");

                                ar_type_question[i] = jsonObject1.getString("type_q");
                                status_debug[i] = jsonObject1.getString("status_debug");
                            }

                            CustomListt customListt = new CustomListt(Debugging.this, ar_debug_id, ar_test_title, ar_test_id, ar_q_id, ar_lesson, ar_count_msg, ar_date, ar_status, status_debug);
                            list.setAdapter(customListt);


                            // Paging data is read from the first element of response_test_page.
                            // Any missing key or element throws into the same JSONException catch.
                            JSONArray jsonArray_paging = jsonObject.getJSONArray("response_test_page");
                            JSONObject jsonObject_page = jsonArray_paging.getJSONObject(0);

                            if (!jsonObject_page.getString("pages").equals("false")) {
                                // Page buttons are built only while the counter row is empty.
                                // Later page loads keep the existing buttons and their highlight;
                                // a search empties the row first, so the buttons are rebuilt.
                                if (ln_counter.getChildCount() == 0) {
                                    ln_paging.setVisibility(View.VISIBLE);
                                    // The button count is the number of comma-separated pieces in
                                    // "pages"; the piece values themselves are not used. For
                                    // example, "a,b,c" gives three buttons labelled 1, 2 and 3
                                    // with view ids 0, 1 and 2.
                                    String[] _success = jsonObject_page.getString("pages").split(",");

                                    for (int i = 0; i < _success.length; i++) {
                                        TextView tvnumber = new TextView(Debugging.this);
                                        // The view id equals the button index. The click listener
                                        // compares this id with each child's position and requests
                                        // page id + 1.
                                        tvnumber.setId(i);
                                        tvnumber.setText(i + 1 + "");

                                        tvnumber.setTextSize(14);
                                        tvnumber.setWidth(80);
                                        tvnumber.setHeight(80);
                                        tvnumber.setGravity(Gravity.CENTER);
                                        tvnumber.setPadding(7, 7, 7, 7);

                                        // On a fresh build, the first button is always the
                                        // highlighted one.
                                        if (i == 0) {
                                            tvnumber.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            tvnumber.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {
                                            tvnumber.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            tvnumber.setTextColor(getResources().getColor(R.color.colorhead));
                                        }


                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        layoutParams.setMargins(10, 10, 10, 10);
                                        tvnumber.setLayoutParams(layoutParams);

                                        tvnumber.setOnClickListener(listener);
                                        ln_counter.addView(tvnumber);
                                    }

                                    // Posting defers the scroll until after the new buttons are
                                    // laid out. Without that, fullScroll would measure the old,
                                    // empty content.
                                    findViewById(R.id.hz_scroll).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((HorizontalScrollView) findViewById(R.id.hz_scroll)).fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            } else {
                                // With no pages, the row is hidden and emptied, so a later
                                // response that has pages builds the buttons again.
                                ln_paging.setVisibility(View.GONE);
                                ln_counter.removeAllViews();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "هیچ موردی پیدا نشد ", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached on both success and JSON failure. The error listener below also
                    // dismisses the dialog.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error, the loading dialog closes and the retry dialog
                    // opens, which restarts the activity.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The form body repeats the stored credentials on every request, together with
                    // the lesson filter and the page number.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("lesson_id", lid);
                    params.put("page_number", page_number);
                    return params;
                }
            };
            // The request is queued before the dialog is built. This is still ordered correctly,
            // because responses can only be delivered after this main-thread method finishes.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button only closes the dialog; the queued request is not cancelled. Its
            // response still updates the list, and its dismiss call has nothing left to close.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    /**
     * Recolours every page button, marking the tapped one, then reloads. For example, tapping the
     * third button (id 2) sends page "3" with the currently selected lesson. The button row is not
     * rebuilt because ln_counter is not empty.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            for (int i = 0; i < ln_counter.getChildCount(); i++) {
                TextView tv = (TextView) ln_counter.getChildAt(i);
                if (i == id) {
                    tv.setBackgroundColor(Color.parseColor("#33CC99"));

                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    tv.setBackgroundColor(Color.parseColor("#fcb017"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            // Until a response has contained lessons, the list was loaded with lesson id "0".
            String lesson_id = sp_id_lesson_search == null ? "0" : sp_id_lesson_search[sp_lesson.getSelectedItemPosition()];
            load_list(lesson_id, String.valueOf(id + 1));
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_debugging_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow starts MainActivity as a new activity instead of finishing this one.
        // Every case then falls through to the superclass result.
        int id = item.getItemId();
        switch (id) {
            case R.id.btn_add:
                startActivity(new Intent(this, AddDebugging.class));
                break;
            case R.id.btn_debug_questions:
                startActivity(new Intent(this, DebugQuestions.class));

                break;
            case android.R.id.home:
                startActivity(new Intent(this, MainActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Row adapter backed by the debug id array, so the row count equals len. The other arrays are
     * read by the same position and must be at least as long.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;

        private String[] arr_debug_id, arr_test_title, arr_q_id, arr_test_id, arr_lesson, arr_count_msg, arr_date, arr_status, arr_status_debug;

        public CustomListt(Activity context, String[] _arr_debug_id, String[] _arr_test_title, String[] _arr_test_id, String[] _arr_q_id, String[] _arr_lesson, String[] _arr_count_msg, String[] _arr_date, String[] _arr_status, String[] _arr_status_debug) {
            super(context, R.layout.list_debugging, _arr_debug_id);
            this.context = context;

            this.arr_debug_id = _arr_debug_id;
            this.arr_test_title = _arr_test_title;

            this.arr_test_id = _arr_test_id;
            this.arr_q_id = _arr_q_id;
            this.arr_lesson = _arr_lesson;

            this.arr_count_msg = _arr_count_msg;
            this.arr_date = _arr_date;
            this.arr_status = _arr_status;

            this.arr_status_debug = _arr_status_debug;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call and the recycled view is ignored. Each row is
            // fully re-bound here, which is what keeps visibility changes from leaking between
            // rows.
            View rowView = inflater.inflate(R.layout.list_debugging, null, true);

            TextView tv_title = rowView.findViewById(R.id.tv_title);
            TextView tv_test_id = rowView.findViewById(R.id.tv_test_id);
            TextView tv_qid = rowView.findViewById(R.id.tv_qid);

            TextView tv_date = rowView.findViewById(R.id.tv_date);
            TextView tv_lesson = rowView.findViewById(R.id.tv_lesson);
            TextView tv_count_msg = rowView.findViewById(R.id.tv_count_msg);

            TextView tv_status = rowView.findViewById(R.id.tv_status);

            TextView tv_status_debug = rowView.findViewById(R.id.tv_status_debug);

            LinearLayout ln_1 = rowView.findViewById(R.id.ln_1);
            LinearLayout ln_status = rowView.findViewById(R.id.ln_status);

            // A message count of exactly "0" hides the counter badge. Any other string, including
            // an empty one, shows it.
            if (arr_count_msg[position].equals("0")) {
                tv_count_msg.setVisibility(View.GONE);
            } else {
                tv_count_msg.setVisibility(View.VISIBLE);
            }

            // Only this exact status text gets the teal colour; any other status is shown in pink.
            if (arr_status[position].equals("پاسخ داده شده")) {
                tv_status.setTextColor(Color.parseColor("#009999"));
            } else {
                tv_status.setTextColor(Color.parseColor("#FF4081"));
            }

            tv_title.setText(arr_test_title[position]);

            // When both the test id and the question id are "0", the reference line is hidden.
            // Otherwise both labelled values are shown.
            if (arr_test_id[position].equals("0") && arr_q_id[position].equals("0")) {
                ln_1.setVisibility(View.GONE);
            } else {
                tv_test_id.setText("کد آزمون : " + arr_test_id[position]);
                tv_qid.setText("شناسه سوال : " + arr_q_id[position]);
            }

            // Only the exact value "باز" counts as an open conversation. Any other value is shown
            // as closed and also hides ln_status.
            if (arr_status_debug[position].equals("باز")) {
                tv_status_debug.setTextColor(Color.parseColor("#FF0066"));
                tv_status_debug.setText("گفتگو باز است");
            } else {
                tv_status_debug.setTextColor(Color.parseColor("#00CC99"));
                ln_status.setVisibility(View.GONE);
                tv_status_debug.setText("گفتگو بسته شد");
            }
            tv_date.setText(arr_date[position]);
            tv_lesson.setText(arr_lesson[position]);
            tv_status.setText(arr_status[position]);
            tv_count_msg.setText(arr_count_msg[position]);

            return rowView;
        }
    }

    //    Getting internet information
    private boolean isNetworkAvailable() {
        // Only reports whether an active network is connected; it does not check that the server
        // can be reached. Both lookups are cached in fields each time it runs.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that inflated views pick up its font
        // configuration.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Modal connection-error dialog. Because it cannot be cancelled, retry is its only exit. Retry
     * reuses the current intent, finishes this activity and starts a fresh copy, so onCreate and
     * the first load run again.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button dialog_wifi = di.findViewById(R.id.dialogwifi_btnretry);
        dialog_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                di.dismiss();
                finish();
                startActivity(intent);
            }
        });

        di.setCancelable(false);

        di.show();
    }

    /**
     * Spinner adapter that uses the same row layout for the closed view and the drop-down list, by
     * routing both through getCustomView.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {

        public Sp_Lesson_ar(Context context, int layout, String[] _sp_value_lesson) {
            super(context, layout, _sp_value_lesson);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View covertView, ViewGroup parent) {
            return getCustomView(position, covertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView tv_title_item = row.findViewById(R.id.tv_title_item);

            tv_title_item.setText(sp_value_lesson_search[position] + "");

            return row;
        }
    }
}
