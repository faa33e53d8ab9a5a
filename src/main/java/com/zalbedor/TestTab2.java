/*
 * Lists tests fetched from a server and lets the user narrow them either by a test code or by
 * grade, field and test type. onCreateView builds a Volley queue, reads stored credentials from
 * the local database and wires two buttons to dialogs, both of which end in load_data_search. That
 * method POSTs the criteria with the credentials and fills five parallel arrays that back the list
 * adapter. The filter dialog loads grade, field and test-type lists into parallel id/title field
 * arrays, spinner selections reload the test-type and field lists, and the search button maps the
 * selected positions back to ids. Tapping a row opens a details screen with the id at that row's
 * index in t_id.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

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

public class TestTab2 extends Fragment {
    /**
     * Holds the test array from the latest search response; it is replaced on every successful
     * response.
     */
    private JSONArray jsonArray1;
    private JSONObject jsonObject;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * t_id, t_name, t_type, t_count_lesson and t_count are parallel: index i of each describes the
     * same test, and each search response re-allocates all five to the response length.
     */
    private String[] t_id;
    private String[] t_name;
    private String[] t_type;
    private String[] t_count_lesson;
    private String[] t_count;
    private Typeface font_iransans;
    ListView listView;
    ArrayList<String> items;
    ArrayAdapter<String> adapter;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * di is the no-network dialog, di_test_filter the advanced search dialog and di_search_id the
     * search-by-code dialog; each is rebuilt every time it is opened.
     */
    private Dialog di;
    private Dialog di_test_filter;
    private Dialog di_search_id;
    DbHelper mydb;
    /**
     * Read once in onCreateView and added to the POST body of every request this class sends.
     */
    private String username;
    private String password;
    /**
     * Created in onCreateView, so every method that adds a request depends on that having run
     * first.
     */
    private RequestQueue requestQueue;
    /**
     * Holds only the most recently built request; each new request overwrites it.
     */
    private StringRequest request;
    /**
     * Created for each search after its request is queued, and dismissed by that request's success
     * and error listeners.
     */
    ProgressDialog dialog_load;
    /**
     * The sp_id_* and sp_value_* arrays are id/title pairs where index i is spinner position i;
     * the spinner adapters read titles from these fields, so replacing an array changes what the
     * matching spinner shows.
     */
    private String[] sp_id_grade;
    private String[] sp_value_grade;
    private String[] sp_id_field;
    private String[] sp_value_field;
    private String[] sp_id_test_type;
    private String[] sp_value_test_type;

    /**
     * Inflates the list screen, builds the request queue, loads the stored credentials and font,
     * and wires the two search buttons and row clicks; credentials must be loaded here because
     * every getParams reads them when a request is sent.
     */
    @RequiresApi(
            api = 17
    )
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.list_test_main, group, false);
        this.listView = (ListView)v.findViewById(R.id.list);
        // API 16-19 use a custom TLS socket factory for the HTTP stack
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            HurlStack stack;
            try {
                // The null first argument means no URL rewriter; on either exception the code
                // falls back to a default HurlStack, so a queue is created in every case.
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }

            // The cast picks the Volley overload that takes an explicit HTTP stack.
            this.requestQueue = Volley.newRequestQueue(this.getActivity(), (HttpStack)stack);
        } else {
            // Outside that range Volley chooses its own default stack.
            this.requestQueue = Volley.newRequestQueue(this.getActivity());
        }

        this.mydb = new DbHelper(this.getActivity());
        // Columns 1 and 2 of the user row are taken as username and password, and the cursor is
        // closed at once so only the two strings are kept.
        Cursor cursor = this.mydb.query_user();
        this.username = cursor.getString(1);
        this.password = cursor.getString(2);
        cursor.close();
        // Loaded once from the app assets and applied to both search buttons.
        this.font_iransans = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        Button btn_search_id = (Button)v.findViewById(R.id.btn_search_id);
        Button btn_search_ditails = (Button)v.findViewById(R.id.btn_search_advance);
        btn_search_id.setTypeface(this.font_iransans);
        btn_search_ditails.setTypeface(this.font_iransans);
        btn_search_ditails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TestTab2.this.dialog_filter();
            }
        });
        btn_search_id.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TestTab2.this.dialog_box_search_code();
            }
        });
        // position indexes t_id, the same array the list adapter was built from, so row i opens
        // test i; the list has no adapter until a search succeeds.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long position_id) {
                Intent intent = new Intent(TestTab2.this.getActivity(), TestsFullDetails.class);
                intent.putExtra("test_id", TestTab2.this.t_id[position]);
                TestTab2.this.startActivity(intent);
            }
        });
        return v;
    }

    /**
     * Sends one search request when the network is up and at least one criterion is non-null. For
     * example ("123", null, null, null) posts username, password and test_id=123, while all four
     * null shows a toast and sends nothing.
     */
    public void load_data_search(final String test_id, final String grade_id, final String field_id, final String test_type) {
        if (this.isNetworkAvailable()) {
            if (test_id == null && grade_id == null && field_id == null && test_type == null) {
                Toast.makeText(this.getActivity(), "لطفا یک مورد برای جستجو تکمیل شود.", 1).show();
            } else {
                // Method 1 is POST in Volley's request method constants.
                this.request = new StringRequest(1, this.apiUrl.url_test_full_list, new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            TestTab2.this.jsonObject = new JSONObject(response);
                            TestTab2.this.jsonArray1 = TestTab2.this.jsonObject.getJSONArray("response_tests_full");
                            int size = TestTab2.this.jsonArray1.length();
                            // A first element whose tid is "false" marks an empty result; an array
                            // with no elements makes getJSONObject(0) throw, which lands in the
                            // catch below.
                            if (!TestTab2.this.jsonArray1.getJSONObject(0).getString("tid").equals("false")) {
                                // All five arrays are re-allocated to the new size, so no rows
                                // from an earlier search remain.
                                TestTab2.this.t_id = new String[size];
                                TestTab2.this.t_name = new String[size];
                                TestTab2.this.t_type = new String[size];
                                TestTab2.this.t_count_lesson = new String[size];
                                TestTab2.this.t_count = new String[size];
                                for(int i1 = 0; i1 < size; ++i1) {
                                    JSONObject object = TestTab2.this.jsonArray1.getJSONObject(i1);
                                    TestTab2.this.t_id[i1] = object.getString("tid");
                                    TestTab2.this.t_name[i1] = object.getString("title");
                                    TestTab2.this.t_type[i1] = object.getString("type");
                                    TestTab2.this.t_count_lesson[i1] = object.getString("count_lesson");
                                    TestTab2.this.t_count[i1] = object.getString("count_q");
                                   // The adapter keeps the same array references the loop is
                                   // filling, so after the last iteration the list shows all size
                                   // rows.
                                   TestTab2.CustomListt customized_List = new TestTab2.CustomListt(TestTab2.this.getActivity(), TestTab2.this.t_id, TestTab2.this.t_name, TestTab2.this.t_count_lesson, TestTab2.this.t_type, TestTab2.this.t_count);
                                    TestTab2.this.listView.setAdapter(customized_List);
                                }
                            } else {
                                Toast.makeText(TestTab2.this.getActivity(), "هیچ موردی پیدا نشد", 1).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Placed after the try/catch so the progress dialog closes on a result, on
                        // the "false" marker and on a parse failure alike.
                        TestTab2.this.dialog_load.dismiss();
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // The error path also dismisses the progress dialog, so it never stays
                        // open after a failed request.
                        TestTab2.this.dialog_load.dismiss();
                        Toast.makeText(TestTab2.this.getActivity(), "اتصال به سرور با مشکل مواجه شد.", 1).show();
                    }
                }) {
                    // Volley calls this when building the body; only non-null criteria are added,
                    // so the server sees absent keys rather than null values.
                    protected Map<String, String> getParams() {
                        Map<String, String> data = new HashMap<>();
                        data.put("username", TestTab2.this.username);
                        data.put("password", TestTab2.this.password);
                        if (test_id != null) {
                            data.put("test_id", test_id);
                        }

                        if (field_id != null) {
                            data.put("field_id", field_id);
                        }

                        if (grade_id != null) {
                            data.put("grade_id", grade_id);
                        }

                        if (test_type != null) {
                            data.put("test_type", test_type);
                        }

                        return data;
                    }
                };
                this.requestQueue.add(this.request);
                // Created after queueing is still in time, because Volley delivers responses on
                // the main thread, which is busy running this method until show() returns.
                this.dialog_load = new ProgressDialog(this.getActivity());
                this.dialog_load.setMessage("در حال بارگذاری");
                this.dialog_load.show();
            }
        } else {
            // Without a network no request is made and a blocking retry dialog is shown instead.
            this.dialog_connection();
        }

    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the info is null and the result is false.
     */
    private boolean isNetworkAvailable() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        this.connectivityManager = (ConnectivityManager)this.getActivity().getSystemService("connectivity");
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        return this.activeNetworkInfo != null && this.activeNetworkInfo.isConnected();
    }

    /**
     * Shows a dialog that cannot be cancelled; its retry button finishes the host activity and
     * starts it again with the same intent, rebuilding the whole screen.
     */
    private void dialog_connection() {
        this.di = new Dialog(this.getActivity());
        // Feature 1 is Window.FEATURE_NO_TITLE, and it has to be requested before setContentView.
        this.di.requestWindowFeature(1);
        this.di.setContentView(R.layout.dialog_connection);
        final Button btnretry = (Button)this.di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = TestTab2.this.getActivity().getIntent();
                TestTab2.this.getActivity().finish();
                TestTab2.this.startActivity(intent);
            }
        });
        this.di.setCancelable(false);
        this.di.show();
    }

    /**
     * Builds the advanced search dialog: one request fills all three spinners, choosing a grade
     * reloads test types for that grade, and choosing a test type reloads fields for that grade
     * and type. The listeners are attached right after the first request is queued, before its
     * response can arrive on the main thread.
     */
    private void dialog_filter() {
        this.di_test_filter = new Dialog(this.getActivity());
        this.di_test_filter.requestWindowFeature(1);
        this.di_test_filter.setContentView(R.layout.dialog_search_test);
        final ProgressBar pg_load = (ProgressBar)this.di_test_filter.findViewById(R.id.pg_field);
        final ProgressBar prg_load_type_test = (ProgressBar)this.di_test_filter.findViewById(R.id.pg_type_test);
        final LinearLayout ln_field = (LinearLayout)this.di_test_filter.findViewById(R.id.ln_field);
        final LinearLayout ln_lesson = (LinearLayout)this.di_test_filter.findViewById(R.id.ln_lesson);
        final LinearLayout ln_subject = (LinearLayout)this.di_test_filter.findViewById(R.id.ln_subject);
        // The lesson and subject rows are hidden and nothing in this method shows them again.
        ln_lesson.setVisibility(View.GONE);
        ln_subject.setVisibility(View.GONE);
        final Spinner sp_test_type = (Spinner)this.di_test_filter.findViewById(R.id.sp_type_test);
        final Spinner sp_grade = (Spinner)this.di_test_filter.findViewById(R.id.sp_grade);
        final Spinner sp_field = (Spinner)this.di_test_filter.findViewById(R.id.sp_field);
        final ProgressBar prg_load = (ProgressBar)this.di_test_filter.findViewById(R.id.prg_load_test_data);
        final TextView txt_title_search = (TextView)this.di_test_filter.findViewById(R.id.txt_title_search);
        // Shown while the first request runs; the success and error listeners hide it.
        prg_load.setVisibility(ProgressBar.VISIBLE);
        if (this.isNetworkAvailable()) {
            // The response is expected to hold three arrays, response_grade, response_field and
            // response_test_type, each made of objects with id and title.
            this.request = new StringRequest(1, this.apiUrl.url_test_full_load_data, new Response.Listener<String>() {
                public void onResponse(String response) {
                    if (response != null) {
                        try {
                            JSONObject jsnobject = new JSONObject(response);
                            JSONArray jsonArray = jsnobject.getJSONArray("response_grade");
                            int size = jsonArray.length();
                            TestTab2.this.sp_id_grade = new String[size];
                            TestTab2.this.sp_value_grade = new String[size];

                            // Ids and titles go to the same index, so spinner position i maps back
                            // to sp_id_grade[i].
                            for(int i = 0; i < size; ++i) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                TestTab2.this.sp_id_grade[i] = jsonObject.getString("id");
                                TestTab2.this.sp_value_grade[i] = jsonObject.getString("title");
                            }

                            // The adapter's count comes from the array passed here, and its rows
                            // read their titles from the sp_value_grade field.
                            sp_grade.setAdapter(new TestTab2.Sp_Grade_ar(TestTab2.this.getActivity(), R.layout.sp_search_test, TestTab2.this.sp_value_grade));
                            JSONArray jsonArray1 = jsnobject.getJSONArray("response_field");
                            int size1 = jsonArray1.length();
                            TestTab2.this.sp_id_field = new String[size1];
                            TestTab2.this.sp_value_field = new String[size1];

                            for(int i = 0; i < size1; ++i) {
                                JSONObject jsonObject = jsonArray1.getJSONObject(i);
                                TestTab2.this.sp_id_field[i] = jsonObject.getString("id");
                                TestTab2.this.sp_value_field[i] = jsonObject.getString("title");
                            }

                            sp_field.setAdapter(new TestTab2.Sp_Field_ar(TestTab2.this.getActivity(), R.layout.sp_search_test, TestTab2.this.sp_value_field));
                            JSONArray jsonArray2 = jsnobject.getJSONArray("response_test_type");
                            int size2 = jsonArray2.length();
                            TestTab2.this.sp_id_test_type = new String[size2];
                            TestTab2.this.sp_value_test_type = new String[size2];

                            for(int i = 0; i < size2; ++i) {
                                JSONObject jsonObject = jsonArray2.getJSONObject(i);
                                TestTab2.this.sp_id_test_type[i] = jsonObject.getString("id");
                                TestTab2.this.sp_value_test_type[i] = jsonObject.getString("title");
                            }

                            sp_test_type.setAdapter(new TestTab2.Sp_Test_Type_ar(TestTab2.this.getActivity(), R.layout.sp_search_test, TestTab2.this.sp_value_test_type));
                            txt_title_search.setText("حداقل یکی از موارد زیر را انتخاب نمایید");
                            // Hidden after all three lists parse, or by the error listener.
                            prg_load.setVisibility(ProgressBar.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null body only shows a toast; the spinners stay empty and the progress
                        // bar stays visible.
                        Toast.makeText(TestTab2.this.getActivity(), "هیچ موردی پیدا نشد", 1).show();
                    }

                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    prg_load.setVisibility(ProgressBar.INVISIBLE);
                    Toast.makeText(TestTab2.this.getActivity(), "اتصال به سرور با مشکل مواجه شد.", 1).show();
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> data = new HashMap<>();
                    data.put("username", TestTab2.this.username);
                    data.put("password", TestTab2.this.password);
                    return data;
                }
            };
            this.requestQueue.add(this.request);
        } else {
            // Offline, the connection dialog opens over this one and no spinner gets data.
            this.dialog_connection();
        }

        sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // position comes from the grade spinner, whose adapter was built from the same
                // response as sp_id_grade, so the two line up.
                final String gid_search = TestTab2.this.sp_id_grade[position];
                // A grade id of "0" changes nothing: the field row keeps its visibility and no
                // test types are requested.
                if (!gid_search.equals("0")) {
                    // The field selector is hidden for grade ids up to 1008
                    if (Integer.parseInt(gid_search) <= 1008) {
                        ln_field.setVisibility(View.GONE);
                    } else {
                        ln_field.setVisibility(View.VISIBLE);
                    }

                    if (TestTab2.this.isNetworkAvailable()) {
                        // gid_search is final so getParams can capture it and send the grade
                        // chosen at selection time.
                        TestTab2.this.request = new StringRequest(1, TestTab2.this.apiUrl.url_test_full_load_test_type, new Response.Listener<String>() {
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsnobject = new JSONObject(response);
                                    JSONArray jsonArray = jsnobject.getJSONArray("response_test_type");
                                    // An id of "false" in the first element means no test types
                                    // for this grade; the toast is shown and the current test-type
                                    // spinner is kept.
                                    if (!jsonArray.getJSONObject(0).getString("id").equals("false")) {
                                        int size = jsonArray.length();
                                        // Both arrays are replaced and the spinner gets a new
                                        // adapter, so its positions index the new arrays from then
                                        // on.
                                        TestTab2.this.sp_id_test_type = new String[size];
                                        TestTab2.this.sp_value_test_type = new String[size];

                                        for(int i = 0; i < size; ++i) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            TestTab2.this.sp_id_test_type[i] = jsonObject.getString("id");
                                            TestTab2.this.sp_value_test_type[i] = jsonObject.getString("title");
                                        }

                                        sp_test_type.setAdapter(new TestTab2.Sp_Test_Type_ar(TestTab2.this.getActivity(), R.layout.sp_search_test, TestTab2.this.sp_value_test_type));
                                    } else {
                                        Toast.makeText(TestTab2.this.getActivity(), "هیچ نوع آزمونی پیدا نشد", 1).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Reached after the try/catch, so the small progress bar is hidden
                                // on success, on the "false" marker and on a parse failure.
                                prg_load_type_test.setVisibility(ProgressBar.GONE);
                            }
                        }, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                prg_load_type_test.setVisibility(ProgressBar.GONE);
                                Toast.makeText(TestTab2.this.getActivity(), "اتصال به سرور با مشکل مواجه شد.", 1).show();
                            }
                        }) {
                            protected Map<String, String> getParams() {
                                Map<String, String> data = new HashMap<>();
                                data.put("username", TestTab2.this.username);
                                data.put("password", TestTab2.this.password);
                                data.put("grade_id", gid_search);
                                return data;
                            }
                        };
                        TestTab2.this.requestQueue.add(TestTab2.this.request);
                        // Shown after queueing; success and error listeners both hide it again.
                        prg_load_type_test.setVisibility(ProgressBar.VISIBLE);
                    } else {
                        TestTab2.this.dialog_connection();
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Choosing a test type other than "0" loads the field list for that type and the currently
        // selected grade.
        sp_test_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                final String test_type_search = TestTab2.this.sp_id_test_type[position];
                if (!test_type_search.equals("0")) {
                    if (TestTab2.this.isNetworkAvailable()) {
                        // For example, with the grade spinner on position 2 the request sends
                        // sp_id_grade[2].
                        final String grade_for_field = TestTab2.this.sp_id_grade[sp_grade.getSelectedItemPosition()];
                        TestTab2.this.request = new StringRequest(1, TestTab2.this.apiUrl.url_test_full_load_field, new Response.Listener<String>() {
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsnobject = new JSONObject(response);
                                    JSONArray jsonArray = jsnobject.getJSONArray("response_field");
                                    // As with test types, an id of "false" means no fields; the
                                    // toast is shown and the old field spinner is kept.
                                    if (!jsonArray.getJSONObject(0).getString("id").equals("false")) {
                                        int size = jsonArray.length();
                                        TestTab2.this.sp_id_field = new String[size];
                                        TestTab2.this.sp_value_field = new String[size];

                                        for(int i = 0; i < size; ++i) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            TestTab2.this.sp_id_field[i] = jsonObject.getString("id");
                                            TestTab2.this.sp_value_field[i] = jsonObject.getString("title");
                                        }

                                        sp_field.setAdapter(new TestTab2.Sp_Field_ar(TestTab2.this.getActivity(), R.layout.sp_search_test, TestTab2.this.sp_value_field));
                                    } else {
                                        Toast.makeText(TestTab2.this.getActivity(), "هیچ رشته ای پیدا نشد", 1).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Hidden in every outcome of the response, as in the test-type
                                // listener.
                                pg_load.setVisibility(ProgressBar.GONE);
                            }
                        }, new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                pg_load.setVisibility(ProgressBar.GONE);
                                Toast.makeText(TestTab2.this.getActivity(), "اتصال به سرور با مشکل مواجه شد.", 1).show();
                            }
                        }) {
                            protected Map<String, String> getParams() {
                                Map<String, String> data = new HashMap<>();
                                data.put("username", TestTab2.this.username);
                                data.put("password", TestTab2.this.password);
                                data.put("test_type", test_type_search);
                                // The grade id was read on the main thread when the test type was
                                // chosen.
                                data.put("grade_id", grade_for_field);
                                return data;
                            }
                        };
                        TestTab2.this.requestQueue.add(TestTab2.this.request);
                        pg_load.setVisibility(ProgressBar.VISIBLE);
                    } else {
                        TestTab2.this.dialog_connection();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The search button reads the field position itself when clicked, so this listener does
        // not need to store the id.
        sp_field.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String field_id = TestTab2.this.sp_id_field[position];
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Looked up in the dialog's own view, so it is a different button from the one with the
        // same id in the fragment layout.
        Button btn_search = (Button)this.di_test_filter.findViewById(R.id.btn_search_advance);
        ImageView img_close_dialog = (ImageView)this.di_test_filter.findViewById(R.id.img_di_close);
        img_close_dialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // cancel() closes the dialog without starting a search.
                TestTab2.this.di_test_filter.cancel();
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each id is read at click time from the spinner's current position, using the
                // parallel id arrays. Ids of "0" are still sent, so all four criteria are non-null
                // and a search is made once every list has loaded.
                if (TestTab2.this.sp_id_grade == null || TestTab2.this.sp_id_field == null || TestTab2.this.sp_id_test_type == null
                        || sp_grade.getSelectedItemPosition() < 0 || sp_field.getSelectedItemPosition() < 0 || sp_test_type.getSelectedItemPosition() < 0) {
                    Toast.makeText(TestTab2.this.getActivity(), "لطفا یک مورد برای جستجو تکمیل شود.", 1).show();
                    return;
                }
                // For example, positions 1, 0 and 2 give sp_id_grade[1], sp_id_field[0] and
                // sp_id_test_type[2]; test_id is passed as null, so only these three criteria are
                // posted.
                String grade_id_search = TestTab2.this.sp_id_grade[sp_grade.getSelectedItemPosition()];
                String field_id_search = TestTab2.this.sp_id_field[sp_field.getSelectedItemPosition()];
                String test_type_search = TestTab2.this.sp_id_test_type[sp_test_type.getSelectedItemPosition()];
                TestTab2.this.load_data_search(null, grade_id_search, field_id_search, test_type_search);
                // The dialog closes after the search is queued; the search's progress dialog is
                // shown on the activity, not on this dialog.
                TestTab2.this.di_test_filter.cancel();
            }
        });
        this.di_test_filter.setCancelable(true);
        this.di_test_filter.show();
    }

    /**
     * Opens a dialog for searching by a single test code. The trimmed code is sent as test_id with
     * no other criteria.
     */
    private void dialog_box_search_code() {
        this.di_search_id = new Dialog(this.getActivity());
        this.di_search_id.requestWindowFeature(1);
        this.di_search_id.setContentView(R.layout.dialog_search_id);
        Button btn_search_code = (Button)this.di_search_id.findViewById(R.id.btn_search);
        final EditText txt_code = (EditText)this.di_search_id.findViewById(R.id.txt_code);
        txt_code.setHint("کد آزمون را وارد نمایید");
        btn_search_code.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String code = txt_code.getText().toString().trim();
                if (TestTab2.this.isNetworkAvailable()) {
                    // A code of only spaces trims to empty and gets the prompt toast instead of a
                    // request.
                    if (code.length() > 0) {
                        // Dismissed before the search so the progress dialog from load_data_search
                        // is not hidden behind it.
                        TestTab2.this.di_search_id.dismiss();
                        TestTab2.this.load_data_search(code, null, null, null);
                    } else {
                        Toast.makeText(TestTab2.this.getActivity(), "لطفا کد آزمون را وارد نمایید", 1).show();
                    }
                } else {
                    // Offline, this path shows a toast and keeps the dialog open, rather than the
                    // blocking connection dialog used elsewhere.
                    Toast.makeText(TestTab2.this.getActivity(), "اتصال به سرور با مشکل مواجه شد.", 1).show();
                }

            }
        });
        TextView tv_close_box = (TextView)this.di_search_id.findViewById(R.id.tv_close_dialog);
        tv_close_box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TestTab2.this.di_search_id.dismiss();
            }
        });
        this.di_search_id.setCancelable(true);
        this.di_search_id.show();
    }

    /**
     * Spinner adapter for test types; both the closed view and the drop-down rows come from
     * getCustomView.
     */
    public class Sp_Test_Type_ar extends ArrayAdapter<String> {
        public Sp_Test_Type_ar(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return this.getCustomView(position, cnvtView, prnt);
        }

        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return this.getCustomView(pos, cnvtView, prnt);
        }

        /**
         * Inflates a new row on every call without reusing convertView and reads the title from
         * the outer field; the "" + turns a null entry into the text "null".
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View mySpinner = TestTab2.this.getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);
            TextView name = (TextView)mySpinner.findViewById(R.id.tv_title_item);
            name.setText("" + TestTab2.this.sp_value_test_type[position]);
            return mySpinner;
        }
    }

    /**
     * Same shape as the test-type adapter, reading titles from sp_value_field.
     */
    public class Sp_Field_ar extends ArrayAdapter<String> {
        public Sp_Field_ar(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return this.getCustomView(position, cnvtView, prnt);
        }

        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return this.getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View mySpinner = TestTab2.this.getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);
            TextView name = (TextView)mySpinner.findViewById(R.id.tv_title_item);
            name.setText("" + TestTab2.this.sp_value_field[position]);
            return mySpinner;
        }
    }

    /**
     * Same shape again, reading titles from sp_value_grade.
     */
    public class Sp_Grade_ar extends ArrayAdapter<String> {
        public Sp_Grade_ar(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return this.getCustomView(position, cnvtView, prnt);
        }

        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return this.getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View mySpinner = TestTab2.this.getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);
            TextView name = (TextView)mySpinner.findViewById(R.id.tv_title_item);
            name.setText("" + TestTab2.this.sp_value_grade[position]);
            return mySpinner;
        }
    }

    /**
     * List adapter for search results that keeps the five parallel arrays; the row count comes
     * from test_ids, so each other array must be at least as long.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        private String[] test_ids;
        private String[] test_names;
        private String[] type_tests;
        private String[] number_lesson;
        private String[] number_questions;

        public CustomListt(Activity context, String[] test_ids, String[] test_names, String[] number_lesson, String[] type_t, String[] number_q) {
            // Passing test_ids to the superclass is what sets the row count to the number of ids.
            super(context, R.layout.list_tests_full, test_ids);
            this.context = context;
            this.test_ids = test_ids;
            this.test_names = test_names;
            this.type_tests = type_t;
            this.number_lesson = number_lesson;
            this.number_questions = number_q;
        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = this.context.getLayoutInflater();
            // A new row view is inflated on each call with no parent, and the passed view is not
            // reused.
            View listViewItem = inflater.inflate(R.layout.list_tests_full, null, true);
            TextView txt_test_id = (TextView)listViewItem.findViewById(R.id.tv_test_id);
            TextView txt_test_name = (TextView)listViewItem.findViewById(R.id.tv_test_name);
            TextView txt_type_test = (TextView)listViewItem.findViewById(R.id.tv_type_test);
            TextView txt_number_lesson = (TextView)listViewItem.findViewById(R.id.tv_count_lesson);
            TextView txt_number_Q = (TextView)listViewItem.findViewById(R.id.tv_count_q);
            // Row i shows element i of each array after a fixed label, so all five fields of a row
            // come from the same test.
            txt_test_id.setText("کد آزمون : " + this.test_ids[position]);
            txt_test_name.setText("نام آزمون : " + this.test_names[position]);
            txt_type_test.setText("نوع آزمون : " + this.type_tests[position]);
            txt_number_lesson.setText("تعداد درس : " + this.number_lesson[position]);
            txt_number_Q.setText("تعداد سوال : " + this.number_questions[position]);
            return listViewItem;
        }
    }
}
