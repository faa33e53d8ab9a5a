/*
 * Fetches descriptive tests from a server by code or by filters and lists them, opening
 * TestsDescDetails with the tapped row's test id. onCreate builds the Volley queue, reads the
 * stored username and password through DbHelper, and wires two buttons: one opens a code-entry
 * dialog and the other a filter dialog. The filter dialog's grade, lesson, test-type and field
 * spinners are filled by chained POST requests, and each choice updates parallel sp_id_* and
 * sp_value_* arrays that the spinner adapters and listeners share. Both dialogs end in
 * load_data_search, which posts the criteria with the credentials and refills the parallel t_*
 * arrays behind CustomListt and the row click handler.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Volley delivers every response and error in this class on the main thread, so the shared arrays,
 * spinners and dialogs are only touched from that one thread.
 */
public class TestDescript extends AppCompatActivity {

    ListView listView;
    DbHelper mydb;
    public boolean continue_or_stop;
    /**
     * Supplies the four endpoint fields used here: url_test_desc_list, url_test_desc_load_data,
     * url_test_desc_load_lesson and url_test_desc_load_field.
     */
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Both network fields are refreshed on every isNetworkAvailable call and hold no state between
     * calls.
     */
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private RequestQueue requestQueue;
    /**
     * Each new request overwrites this field. The listeners never read it back, so a later request
     * does not disturb one that is already queued.
     */
    private StringRequest request;
    private Dialog di, di_test_filter, di_search_id;
    /**
     * t_id, t_name, t_lesson, t_type and t_count are parallel arrays indexed by list position, and
     * a non-empty search result replaces them as a set. Each sp_id_* array holds server ids at the
     * same positions as the titles in the matching sp_value_* array.
     */
    private String[] sp_id_grade, sp_id_lesson, sp_id_field, sp_id_test_type, t_id, t_name, t_lesson, t_type, t_count;
    /**
     * The spinner adapters read these fields directly when they draw a row. Each one must
     * therefore be reassigned before its new adapter is set, and it must stay as long as that
     * adapter's array.
     */
    private String[] sp_value_grade, sp_value_lesson, sp_value_field, sp_value_test_type;
    /**
     * Only load_data_search writes these two. The listeners in dialog_filter declare locals with
     * the same names, so loading filters never touches them.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    /**
     * Read once in onCreate and sent as POST parameters by every request in this class.
     */
    private String username, password;
    private Typeface font_iransans;
    ArrayAdapter<String> adapter;
    /**
     * A new dialog is made for each search, and that search's response or error listener dismisses
     * it.
     */
    ProgressDialog dialog_load;
    ArrayList<String> items;
    public Handler mHandler;
    public static final int REQUEST_IMAGE = 100;


    /**
     * Only builds the screen and its handlers. Nothing is fetched here, so the list stays empty
     * until a search from one of the two dialogs returns results.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_test_main);
        // Forces right-to-left layout for the whole window. The version check keeps the call off
        // releases before API 17, which lack setLayoutDirection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        ActionBar actionBar = getSupportActionBar();
        listView = (ListView) findViewById(R.id.list);
        // On API 16 through 19 the queue runs on a HurlStack built with TLSSocketFactory. Every
        // other release uses Volley's default stack.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT){
            HurlStack hurlStack = null;
            try {
                // If TLSSocketFactory's constructor throws either checked exception, the catch
                // falls back to a plain HurlStack, so the queue is always created.
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            // The cast picks the newRequestQueue overload that takes an HttpStack.
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        }else{
            requestQueue = Volley.newRequestQueue(this);
        }
        mydb = new DbHelper(this);
        // Columns 1 and 2 of the cursor from query_user are taken as username and password. They
        // are copied into the fields before the cursor is closed on the next lines.
        Cursor c = mydb.query_user();
         username = c.getString(1);
        password = c.getString(2);
        c.close();

        font_iransans = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        Typeface c_font_iransans = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        // A plain TextView stands in for the action bar title so it can use the asset font with
        // white 21sp text.
        TextView textView = new TextView(getApplicationContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setText("آزمون های تشریحی");
        textView.setTextSize(21);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(c_font_iransans);

        // Setting the options replaces every display flag with custom-view only. The following
        // call adds the up arrow back, and onOptionsItemSelected turns it into a back press.
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);
        final Button btn_advance_search = (Button) findViewById(R.id.btn_search_advance);
        final Button btn_search_id = (Button) findViewById(R.id.btn_search_id);
        btn_search_id.setTypeface(c_font_iransans);
        btn_advance_search.setTypeface(c_font_iransans);
        btn_advance_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_filter();
            }
        });
        final View.OnClickListener btn_search_id_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_box_search_code();
            }
        };
        btn_search_id.setOnClickListener(btn_search_id_listener);
        // position indexes t_id, which is filled at the same time as the adapter that makes the
        // rows. A clicked row therefore always has an id from the latest non-empty result.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(TestDescript.this, TestsDescDetails.class);
                i.putExtra("test_id", t_id[position]);
                startActivity(i);
            }
        });
    }

    /**
     * Posts a test search to url_test_desc_list and fills the list from the reply, or shows the
     * connection dialog when offline. A non-null test_id searches by code and skips the
     * empty-filter check. Otherwise at least one of the four filter ids must be non-null. Each
     * non-null argument becomes a POST parameter of the same name. For example,
     * load_data_search("1234", null, null, null, null) sends only username, password and test_id.
     */
    public void load_data_search(final String test_id, final String lesson_id, final String grade_id, final String field_id, final String test_type) {

        if (isNetworkAvailable()) {
            // Both branches below build the same request and parse the reply the same way. This
            // branch differs only in first rejecting a call where every filter is null.
            if (test_id == null) {
                // With no code and no filter there is nothing to send, so only a toast appears and
                // no request or progress dialog is made.
                if (lesson_id == null && grade_id == null && field_id == null && test_type == null) {
                    Toast.makeText(getApplicationContext(), "لطفا یک مورد برای جستجو تکمیل شود.", Toast.LENGTH_LONG).show();
                } else {
                    request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_list, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObject = new JSONObject(response);
                                // The reply must contain a "response_tests_desc" array. If the key
                                // is missing, JSONException is thrown and caught below, and the
                                // previous list stays on screen.
                                jsonArray1 = jsonObject.getJSONArray("response_tests_desc");

                                final int size = jsonArray1.length();
                                // An empty array makes getJSONObject(0) throw, which takes the
                                // same catch path. A first entry whose tid is the string "false"
                                // is the server's no-match reply and leads to the toast instead.
                                final JSONObject f_obj = jsonArray1.getJSONObject(0);

                                if (!(f_obj.getString("tid").equals("false"))) {
                                    // Fresh arrays sized to the reply keep the adapter's row count
                                    // and the click listener's indexes in step.
                                    t_id = new String[size];
                                    t_name = new String[size];
                                    t_type = new String[size];
                                    t_lesson = new String[size];
                                    t_count = new String[size];

                                    for (int i = 0; i < size; i++) {
                                        JSONObject object = jsonArray1.getJSONObject(i);

                                        t_id[i] = object.getString("tid");
                                        t_name[i] = object.getString("title");
                                        t_type[i] = object.getString("type");
                                        t_lesson[i] = object.getString("lesson");
                                        t_count[i] = object.getString("count_q");

                                        // A new adapter is built on every pass. Each one wraps the
                                        // same arrays, so the adapter set on the last pass shows
                                        // all size rows, with every slot filled.
                                        CustomListt list = new CustomListt(TestDescript.this, t_id, t_name, t_lesson, t_type, t_count);
                                        listView.setAdapter(list);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Dismissed after both success and parse failure. The error listener
                            // below also dismisses it.
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog_load.dismiss();
                            Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            // Volley calls this when it builds the request body. Only non-null
                            // criteria are added, so the server sees just the filters that were
                            // given.
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("username", username);
                            map.put("password", password);

                            if (test_id != null) {
                                map.put("test_id", test_id);
                            }
                            if (field_id != null) {
                                map.put("field_id", field_id);
                            }
                            if (lesson_id != null) {
                                map.put("lesson_id", lesson_id);
                            }
                            if (grade_id != null) {
                                map.put("grade_id", grade_id);
                            }
                            if (test_type != null) {
                                map.put("test_type", test_type);
                            }
                            return map;
                        }
                    };

                    // The progress dialog is made after queueing. Responses arrive later on the
                    // main thread, which is busy with this call, so both listeners find
                    // dialog_load assigned before they dismiss it.
                    requestQueue.add(request);
                    dialog_load = new ProgressDialog(this);
                    dialog_load.setMessage("در حال بارگذاری");
                    dialog_load.show();
                }

            } else {
                // Code search sends the same request and parses it the same way as above. The
                // empty-filter check is skipped because the code alone is a criterion.
                request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_list, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            jsonObject = new JSONObject(response);
                            jsonArray1 = jsonObject.getJSONArray("response_tests_desc");

                            final int size = jsonArray1.length();
                            final JSONObject f_obj = jsonArray1.getJSONObject(0);

                            if (!(f_obj.getString("tid").equals("false"))) {
                                t_id = new String[size];
                                t_name = new String[size];
                                t_type = new String[size];
                                t_lesson = new String[size];
                                t_count = new String[size];

                                for (int i = 0; i < size; i++) {
                                    JSONObject object = jsonArray1.getJSONObject(i);
                                    t_id[i] = object.getString("tid");
                                    t_name[i] = object.getString("title");
                                    t_type[i] = object.getString("type");
                                    t_lesson[i] = object.getString("lesson");
                                    t_count[i] = object.getString("count_q");

                                    // As in the filter branch, the adapter set on the last pass
                                    // covers the whole result.
                                    CustomListt list = new CustomListt(TestDescript.this, t_id, t_name, t_lesson, t_type, t_count);
                                    listView.setAdapter(list);
                                }
                            } else {

                                Toast.makeText(getApplicationContext(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both a successful parse and a JSONException. The error
                        // listener dismisses the dialog on network failure.
                        dialog_load.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog_load.dismiss();
                        Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("username", username);
                        map.put("password", password);

                        if (test_id != null) {
                            map.put("test_id", test_id);
                        }
                        if (field_id != null) {
                            map.put("field_id", field_id);
                        }
                        if (lesson_id != null) {
                            map.put("lesson_id", lesson_id);
                        }
                        if (grade_id != null) {
                            map.put("grade_id", grade_id);
                        }

                        if (test_type != null) {
                            map.put("test_type", test_type);
                        }
                        return map;
                    }
                };

                requestQueue.add(request);
                dialog_load = new ProgressDialog(this);
                dialog_load.setMessage("در حال بارگذاری");
                dialog_load.show();
            }
        } else {
            // When offline, nothing is queued and the blocking connection dialog opens instead.
            dialog_connection();
        }

    }

    /**
     * The home item is the up arrow enabled in onCreate, and it behaves like the back key. super
     * still runs for every item, and its result is what this method returns.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returns true only when an active network exists and reports itself connected.
     * getActiveNetworkInfo returns null when there is no default network, which gives false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a dialog that cannot be cancelled, with a retry button that finishes this activity and
     * starts it again. Any search results or filter choices are lost, and the screen comes back
     * empty.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is read before finish, so the restart reuses the launch intent
                // together with its extras.
                Intent i = getIntent();
                finish();
                startActivity(i);
            }
        });
        // Back presses and outside taps do not close this dialog. Retry is its only exit.
        di.setCancelable(false);
        di.show();
    }

    /**
     * Builds the filter dialog. One POST to url_test_desc_load_data fills the lesson, grade and
     * test-type spinners and puts a single placeholder in the field spinner. Picking a grade
     * reloads lessons, test types and, for high enough grade ids, fields. Picking a test type
     * reloads fields for the current lesson and grade. The dialog's search button passes the four
     * selected ids to load_data_search.
     */
    private void dialog_filter() {
        di_test_filter = new Dialog(this);
        di_test_filter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_test_filter.setContentView(R.layout.dialog_search_test);
        final ProgressBar prg_load_lesson = (ProgressBar) di_test_filter.findViewById(R.id.pg_lesson);
        final ProgressBar prg_load_field = (ProgressBar) di_test_filter.findViewById(R.id.pg_field);
        final ProgressBar pg_test_type = (ProgressBar) di_test_filter.findViewById(R.id.pg_type_test);
        final LinearLayout ln_subject = (LinearLayout) di_test_filter.findViewById(R.id.ln_subject);
        final LinearLayout ln_field = (LinearLayout) di_test_filter.findViewById(R.id.ln_field);
        final Spinner sp_lesson = (Spinner) di_test_filter.findViewById(R.id.sp_lesson);
        final Spinner sp_test_type = (Spinner) di_test_filter.findViewById(R.id.sp_type_test);
        final Spinner sp_grade = (Spinner) di_test_filter.findViewById(R.id.sp_grade);
        final Spinner sp_field = (Spinner) di_test_filter.findViewById(R.id.sp_field);
        final ProgressBar prg_load_data = (ProgressBar) di_test_filter.findViewById(R.id.prg_load_test_data);
        final TextView txt_title_search = (TextView) di_test_filter.findViewById(R.id.txt_title_search);

        // Shown until the first load has parsed or hit a network error. A parse failure leaves
        // it visible.
        prg_load_data.setVisibility(View.VISIBLE);
        // The subject row is hidden when the dialog opens.
        ln_subject.setVisibility(View.GONE);
        // When offline, the connection dialog opens over this one, the spinners get no adapters
        // and the progress bar stays visible.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A null body shows a toast and leaves the progress bar visible, just as a
                    // parse failure does.
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray1 = jsonObject.getJSONArray("response_lesson");
                            int size = jsonArray1.length();
                            // Each pair of id and title arrays is reallocated to the reply's
                            // length and filled index by index, so every spinner position maps to
                            // the id at the same index.
                            sp_id_lesson = new String[size];
                            sp_value_lesson = new String[size];

                            for (int i = 0; i < size; i++) {
                                JSONObject object = jsonArray1.getJSONObject(i);
                                sp_id_lesson[i] = object.getString("id");
                                sp_value_lesson[i] = object.getString("title");

                            }
                            // The adapter draws from sp_value_lesson, which was assigned just
                            // above, so the titles and the count agree.
                            Sp_Lesson_ar s_l = new Sp_Lesson_ar(TestDescript.this, R.layout.sp_search_test, sp_value_lesson);
                            sp_lesson.setAdapter(s_l);

                            jsonArray1 = jsonObject.getJSONArray("response_grade");
                            size = jsonArray1.length();
                            sp_id_grade = new String[size];
                            sp_value_grade = new String[size];
                            for (int i = 0; i < size; i++) {
                                JSONObject object = jsonArray1.getJSONObject(i);
                                sp_id_grade[i] = object.getString("id");
                                sp_value_grade[i] = object.getString("title");

                            }
                            Sp_Grade_ar s_g = new Sp_Grade_ar(TestDescript.this, R.layout.sp_search_test, sp_value_grade);
                            sp_grade.setAdapter(s_g);

                            // The three arrays are read in the order lesson, grade, test type. If
                            // a later key is missing, the earlier spinners are already filled when
                            // the catch runs.
                            jsonArray1 = jsonObject.getJSONArray("response_test_type");
                            size = jsonArray1.length();
                            sp_id_test_type = new String[size];
                            sp_value_test_type = new String[size];
                            for (int i = 0; i < size; i++) {
                                JSONObject object = jsonArray1.getJSONObject(i);
                                sp_id_test_type[i] = object.getString("id");
                                sp_value_test_type[i] = object.getString("title");

                            }
                            Sp_Test_Type_ar s_type = new Sp_Test_Type_ar(TestDescript.this, R.layout.sp_search_test, sp_value_test_type);
                            sp_test_type.setAdapter(s_type);


                            // The field spinner starts with one entry whose id is "0". Real fields
                            // arrive only through the grade or test-type listeners below.
                            sp_id_field = new String[1];
                            sp_value_field = new String[1];
                            sp_id_field[0] = "0";
                            sp_value_field[0] = "رشته تحصیلی را انتخاب کنید";
                            Sp_Field_ar s_f = new Sp_Field_ar(TestDescript.this, R.layout.sp_search_test, sp_value_field);
                            sp_field.setAdapter(s_f);

                            txt_title_search.setText("حداقل یکی از موارد زیر را انتخاب نمایید");
                            // This line is reached only after all three arrays parse. Any
                            // JSONException skips it.
                            prg_load_data.setVisibility(View.INVISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(TestDescript.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error hides the bar, but the spinners stay without adapters, so
                    // the search button's position guard still blocks a search.
                    prg_load_data.setVisibility(View.INVISIBLE);
                    Toast.makeText(TestDescript.this, "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<String, String>();
                    // The first load sends only the credentials, with no filter criteria.
                    map.put("username", username);
                    map.put("password", password);

                    return map;
                }
            };
            requestQueue.add(request);
        } else {

            dialog_connection();
        }

        // Fires on every selection, including the position-0 selection Android reports after an
        // adapter is set. An id equal to "0" sends no request.
        sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                final String gid_search = sp_id_grade[position];

                if (!(gid_search.equals("0"))) {

                    // Example: grade id "1009" parses to 1009, which is above 1008, so the field
                    // row is shown and the reply's fields are loaded below. Id "1008" hides the
                    // row, and any fields in the reply are ignored.
                    int grid = Integer.parseInt(gid_search);

                    // only grades above 1008 have a field of study
                    if (grid <= 1008) {
                        ln_field.setVisibility(View.GONE);
                    } else {
                        ln_field.setVisibility(View.VISIBLE);
                    }

                    if (isNetworkAvailable()) {
                        request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_lesson, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    JSONArray jsonArray_lesson = jsonObject.getJSONArray("response_lesson");
                                    // All three arrays must be present and non-empty. A missing
                                    // key or an empty array throws before any spinner changes, and
                                    // the catch then only hides the progress bar.
                                    JSONObject first_lesson = jsonArray_lesson.getJSONObject(0);

                                    JSONArray jsonArray_test_type = jsonObject.getJSONArray("response_test_type");
                                    JSONObject first_test_type = jsonArray_test_type.getJSONObject(0);

                                    JSONArray jsonArray_field = jsonObject.getJSONArray("response_field");
                                    JSONObject first_field = jsonArray_field.getJSONObject(0);
                                    //************************************FOR lesson***********************

                                    if (!(first_lesson.getString("id").equals("false"))) {
                                        // A "false" id in the first lesson means there are no
                                        // lessons. The previous lesson arrays and adapter stay as
                                        // they were, and a toast appears.
                                        int size = jsonArray_lesson.length();
                                        sp_id_lesson = new String[size];
                                        sp_value_lesson = new String[size];
                                        for (int i = 0; i < size; i++) {
                                            JSONObject object = jsonArray_lesson.getJSONObject(i);
                                            sp_id_lesson[i] = object.getString("id");
                                            sp_value_lesson[i] = object.getString("title");

                                        }
                                        Sp_Lesson_ar s_l = new Sp_Lesson_ar(TestDescript.this, R.layout.sp_search_test, sp_value_lesson);
                                        sp_lesson.setAdapter(s_l);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "هیچ درسی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                    //************************************FOR TYPE TEST***********************
                                    if (!(first_test_type.getString("id").equals("false"))) {
                                        // Unlike lessons, a "false" test-type reply keeps the old
                                        // list with no toast.
                                        int size = jsonArray_test_type.length();
                                        sp_id_test_type = new String[size];
                                        sp_value_test_type = new String[size];
                                        for (int i = 0; i < size; i++) {
                                            JSONObject object = jsonArray_test_type.getJSONObject(i);
                                            sp_id_test_type[i] = object.getString("id");
                                            sp_value_test_type[i] = object.getString("title");

                                        }
                                        Sp_Test_Type_ar s_t = new Sp_Test_Type_ar(TestDescript.this, R.layout.sp_search_test, sp_value_test_type);
                                        sp_test_type.setAdapter(s_t);
                                    }
                                    //************************************FOR FIELD***********************
                                    if (grid > 1008) {
                                        if (!(first_field.getString("id").equals("false"))) {
                                            int size = jsonArray_field.length();
                                            sp_id_field = new String[size];
                                            sp_value_field = new String[size];
                                            for (int i = 0; i < size; i++) {
                                                JSONObject object = jsonArray_field.getJSONObject(i);
                                                sp_id_field[i] = object.getString("id");
                                                sp_value_field[i] = object.getString("title");

                                            }
                                            Sp_Field_ar s_f = new Sp_Field_ar(TestDescript.this, R.layout.sp_search_test, sp_value_field);
                                            sp_field.setAdapter(s_f);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Hidden after success and after a parse failure alike.
                                prg_load_lesson.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_lesson.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            protected Map<String, String> getParams() {
                                Map<String, String> pas = new HashMap<String, String>();
                                pas.put("username", username);
                                pas.put("password", password);
                                // The grade id captured when the item was picked goes out as the
                                // only criterion.
                                pas.put("grade_id", gid_search);

                                return pas;
                            }
                        };
                        requestQueue.add(request);
                        // Shown after queueing. The listeners above run later on the main thread
                        // and hide it again.
                        prg_load_lesson.setVisibility(View.VISIBLE);
                    } else {
                        dialog_connection();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //************Select Test Type Listener************//
        sp_test_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads the id at the picked position. The placeholder id "0" sends no request.
                final String test_type_search = sp_id_test_type[position];

                if (!(test_type_search.equals("0"))) {
                    if (isNetworkAvailable()) {
                        // Both reads need the lesson and grade spinners to have a selection. Their
                        // ids are captured here, so the request reflects the choices at the moment
                        // the test type was picked.
                        final String lesson_for_field = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                        final String grade_for_field = sp_id_grade[sp_grade.getSelectedItemPosition()];
                        request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_field, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray jsonArray1 = jsonObject.getJSONArray("response_field");
                                    JSONObject first_field = jsonArray1.getJSONObject(0);
                                    // A "false" first id means there are no fields for this
                                    // lesson, grade and type. The old field list stays, and a
                                    // toast appears.
                                    if (!(first_field.getString("id").equals("false"))) {
                                        int size = jsonArray1.length();
                                        sp_id_field = new String[size];
                                        sp_value_field = new String[size];
                                        for (int i = 0; i < size; i++) {
                                            JSONObject object = jsonArray1.getJSONObject(i);
                                            sp_id_field[i] = object.getString("id");
                                            sp_value_field[i] = object.getString("title");
                                        }
                                        Sp_Field_ar s_f = new Sp_Field_ar(TestDescript.this, R.layout.sp_search_test, sp_value_field);
                                        sp_field.setAdapter(s_f);
                                    } else {
                                        Toast.makeText(getApplicationContext(), "هیچ رشته ای پیدا نشد", Toast.LENGTH_LONG).show();

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Hidden after both a successful parse and a JSONException. The
                                // error listener hides it too.
                                prg_load_field.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_field.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            protected Map<String, String> getParams() {
                                Map<String, String> pas = new HashMap<String, String>();
                                pas.put("username", username);
                                pas.put("password", password);
                                pas.put("test_type", test_type_search);
                                // The lesson and grade ids were read on the main thread when the
                                // test type was picked.
                                pas.put("lesson_id", lesson_for_field);
                                pas.put("grade_id", grade_for_field);
                                return pas;
                            }
                        };
                        requestQueue.add(request);
                        prg_load_field.setVisibility(View.VISIBLE);
                    } else {
                        dialog_connection();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_field.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                final String field_search = sp_id_field[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Looked up inside the dialog's layout, so it is a different view from the activity button
        // with the same id found in onCreate.
        final Button btn_search_advance = (Button) di_test_filter.findViewById(R.id.btn_search_advance);
        ImageView img_di_close = (ImageView) di_test_filter.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_test_filter.cancel();
            }
        });
        btn_search_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A spinner with no adapter reports position -1, for example while the first load
                // is still pending. Indexing an id array with that would throw, so the press only
                // shows a toast and returns.
                if (sp_lesson.getSelectedItemPosition() < 0 || sp_grade.getSelectedItemPosition() < 0
                        || sp_field.getSelectedItemPosition() < 0 || sp_test_type.getSelectedItemPosition() < 0) {
                    Toast.makeText(getApplicationContext(), "در حال بارگذاری", Toast.LENGTH_LONG).show();
                    return;
                }
                // Placeholder ids are sent too. If no field was ever loaded, fieldId is "0" and
                // the request carries field_id=0, because load_data_search drops only nulls.
                String lessonId = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                String gradeId = sp_id_grade[sp_grade.getSelectedItemPosition()];
                String fieldId = sp_id_field[sp_field.getSelectedItemPosition()];
                String testType = sp_id_test_type[sp_test_type.getSelectedItemPosition()];
                load_data_search(null, lessonId, gradeId, fieldId, testType);
                // The filter dialog closes even when offline. In that case load_data_search opens
                // the connection dialog instead of queueing a search.
                di_test_filter.cancel();
            }
        });
        // The close image and back press both cancel the dialog, and the spinner choices are
        // discarded with it.
        di_test_filter.setCancelable(true);
        di_test_filter.show();
    }

    /**
     * The four spinner adapters below share this shape. The closed view and every drop-down row
     * inflate sp_search_test and set tv_title_item from the matching sp_value_* field at that
     * position. The array given to super only sets the item count.
     */
    public class Sp_Test_Type_ar extends ArrayAdapter<String> {
        public Sp_Test_Type_ar(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new row on every call, and convertView is not used.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView txt_title_item = (TextView) row.findViewById(R.id.tv_title_item);
            // Reads the field rather than getItem, so it shows whatever sp_value_test_type holds
            // now. Each reload reassigns that field just before it sets a new adapter.
            txt_title_item.setText("" + sp_value_test_type[position]);

            return row;
        }
    }

    /**
     * Same pattern as the test-type adapter, with titles taken from sp_value_field.
     */
    public class Sp_Field_ar extends ArrayAdapter<String> {
        public Sp_Field_ar(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView txt_title_item = (TextView) row.findViewById(R.id.tv_title_item);
            // Starts with the single placeholder title from the first load, until the grade or
            // test-type listener replaces the array.
            txt_title_item.setText("" + sp_value_field[position]);

            return row;
        }
    }

    /**
     * Same pattern again, drawing grade titles from sp_value_grade. Only the first load sets this
     * adapter.
     */
    public class Sp_Grade_ar extends ArrayAdapter<String> {
        public Sp_Grade_ar(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView txt_title_item = (TextView) row.findViewById(R.id.tv_title_item);
            // sp_value_grade is assigned only by the first load, so the grade titles stay fixed
            // for the life of the dialog.
            txt_title_item.setText("" + sp_value_grade[position]);

            return row;
        }
    }

    /**
     * Same pattern for lessons. Both the first load and the grade listener replace sp_value_lesson
     * and then set a new instance.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {
        public Sp_Lesson_ar(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView txt_title_item = (TextView) row.findViewById(R.id.tv_title_item);
            // Index 0 of sp_value_lesson lines up with index 0 of sp_id_lesson, which is the id
            // the search button sends.
            txt_title_item.setText("" + sp_value_lesson[position]);

            return row;
        }
    }

    /**
     * Opens a dialog for entering a test code. A non-empty code closes it and runs
     * load_data_search with that code alone.
     */
    private void dialog_box_search_code() {
        di_search_id = new Dialog(this);
        di_search_id.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_search_id.setContentView(R.layout.dialog_search_id);
        Button btn_search = (Button) di_search_id.findViewById(R.id.btn_search);
        final EditText txt_code = (EditText) di_search_id.findViewById(R.id.txt_code);

        txt_code.setHint("کد آزمون را وارد نمایید");
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed first, so a code made only of spaces counts as empty and gets the prompt
                // toast instead of a search.
                final String code = txt_code.getText().toString().trim();
                // When offline, this dialog stays open and shows a toast rather than the
                // connection dialog. load_data_search checks the network again on its own.
                if (isNetworkAvailable()) {
                    if (code.length() > 0) {
                        // Dismissed before searching, so the progress dialog from load_data_search
                        // appears over the list.
                        di_search_id.dismiss();
                        load_data_search(code, null, null, null, null);
                    } else {
                        Toast.makeText(getApplicationContext(), "لطفا کد آزمون را وارد نمایید", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView tv_close_dialog = (TextView) di_search_id.findViewById(R.id.tv_close_dialog);
        // Closes the dialog without searching. Tapping outside or pressing back does the same,
        // since the dialog is cancelable.
        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_search_id.dismiss();
            }
        });
        di_search_id.setCancelable(true);
        di_search_id.show();
    }


    /**
     * Row adapter for search results. The tid array passed to super sets the row count, so name,
     * lesson, type and count_q must each be at least that long. The adapter keeps references to
     * the arrays it is given.
     */
    class CustomListt extends ArrayAdapter<String> {

        private String[] lesson, test_names, type_tests, number_questions, test_ids;
        private Activity context;

        public CustomListt(Activity context, String[] tid, String[] name, String[] lesson, String[] type, String[] count_q) {
            // list_tests_desc would be used only by ArrayAdapter's default getView, which is
            // overridden here. The rows are built from list_tests_full.
            super(context, R.layout.list_tests_desc, tid);

            this.context = context;
            test_ids = tid;
            test_names = name;
            type_tests = type;
            this.lesson = lesson;
            number_questions = count_q;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated with a null parent, so layout params from the row's XML root are not
            // applied. A new row is built on every call.
            View listViewItem = inflater.inflate(R.layout.list_tests_full, null, true);

            TextView txt_test_id = (TextView) listViewItem.findViewById(R.id.tv_test_id);
            TextView txt_test_name = (TextView) listViewItem.findViewById(R.id.tv_test_name);
            TextView txt_type_test = (TextView) listViewItem.findViewById(R.id.tv_type_test);
            TextView txt_lesson = (TextView) listViewItem.findViewById(R.id.tv_count_lesson);
            TextView txt_qa_count = (TextView) listViewItem.findViewById(R.id.tv_count_q);


            // Four of the five values get a label prefix before the value at this position.
            txt_test_id.setText("کد آزمون : " + test_ids[position]);
            txt_test_name.setText("نام آزمون : " + test_names[position]);
            txt_type_test.setText("نوع آزمون : " + type_tests[position]);
            // The lesson text is shown as sent, with no label, unlike the other four fields.
            txt_lesson.setText(lesson[position]);
            txt_qa_count.setText("تعداد سوال : " + number_questions[position]);

            return listViewItem;
        }

    }
}
