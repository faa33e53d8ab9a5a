/*
 * Shows a list of tests fetched from a server and lets the user narrow it either by a test code or
 * by a cascade of filter spinners. onCreateView builds one Volley queue and reads the stored
 * credentials from DbHelper. It wires one button to the code dialog and another to the filter
 * dialog, and both dialogs end in load_data_search. load_data_search posts the chosen ids with the
 * credentials and fills the list through CustomListt from the parallel arrays t_id, t_name,
 * t_type, t_lesson and t_count. The filter dialog first loads grades and lessons, then each
 * spinner choice posts a request whose answer refills the next spinner, in the order grade,
 * lesson, subject, test type, field. Every spinner pairs an id array with a title array at the
 * same index, and the five Sp_*_ar adapters read those title fields directly.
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
import android.view.Window;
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
 * All state lives in fields shared by the click listeners and the Volley callbacks. Volley
 * delivers responses on the main thread, so a callback never runs at the same time as a listener,
 * and fields written in one are safe to read in the other without locking.
 */
public class TestTab3 extends Fragment {

    /**
     * Supplies every endpoint URL used below: the list search, the initial filter data, and the
     * lesson, subject, test type and field lookups.
     */
    ApiUrl apiUrl = new ApiUrl();

    /**
     * Only holds the most recently built request; each new search or spinner lookup overwrites it,
     * while requests already added to the queue still complete and call their own listeners.
     */
    private StringRequest request;
    /**
     * Created once per onCreateView and shared by every request this fragment sends.
     */
    private RequestQueue requestQueue;

    DbHelper mydb;
    /**
     * username and password are read once in onCreateView and are put into the POST parameters of
     * every request; they are null until that read happens.
     */
    private String username;
    private String password;

    /**
     * Parsed body of the last list search, overwritten by each list response.
     */
    private JSONArray jsonArray1;
    private JSONObject jsonObject;

    ListView listView;

    /**
     * t_id, t_name, t_type, t_lesson and t_count are parallel arrays: index i across all five
     * describes one test row. The item click listener reads t_id by row position, so these arrays
     * must be replaced together with the list adapter.
     */
    private String[] t_id;
    private String[] t_name;
    private String[] t_type;
    private String[] t_lesson;
    private String[] t_count;

    /**
     * Each dialog field gets a new Dialog instance every time its dialog is opened.
     */
    private Dialog di;
    private Dialog di_search_id;
    private Dialog di_test_filter;

    /**
     * Overwritten on each isNetworkAvailable call; kept only as fields, never read elsewhere.
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    private Typeface font_iransans;

    private String[] sp_id_lesson;
    private String[] sp_value_lesson;
    private String[] sp_id_grade;
    private String[] sp_value_grade;
    private String[] sp_id_field;
    private String[] sp_value_field;
    private String[] sp_id_subject;
    private String[] sp_value_subject;
    private String[] sp_id_test_type;
    private String[] sp_value_test_type;
    ArrayAdapter<String> adapter;

    /**
     * Created in load_data_search right after the request is queued and dismissed by either of
     * that request's listeners.
     */
    ProgressDialog dialog_load;
    ArrayList<String> items;

    /**
     * Inflates the list layout, builds the request queue, loads the credentials and font, and
     * wires the two search buttons and the list item click. Returns the inflated view.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_test_main, container, false);
        listView = (ListView) v.findViewById(R.id.list);

        // On API 16 to 19 the queue is built on a HurlStack that wraps TLSSocketFactory. If
        // constructing that factory throws either checked exception, the stack trace is printed
        // and a default HurlStack is used instead, so the queue is created in every case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack = null;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            // The cast selects the newRequestQueue overload that takes an HttpStack.
            requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) hurlStack);
        } else {
            // Other API levels use Volley's default stack.
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        // Column 1 of the cursor returned by query_user becomes the username and column 2 the
        // password; the cursor is closed right after both reads.
        mydb = new DbHelper(getActivity());
        Cursor cursor= mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();

        // The asset font is applied only to the two search buttons; the dialogs and list rows keep
        // their layout fonts.
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        Button btn_search_id = (Button) v.findViewById(R.id.btn_search_id);
        Button btn_advance_search = (Button) v.findViewById(R.id.btn_search_advance);

        btn_search_id.setTypeface(font_iransans);
        btn_advance_search.setTypeface(font_iransans);

        btn_advance_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_filter();
            }
        });

        btn_search_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_box_search_code();
            }
        });

        // Position i indexes t_id of the latest search, because the adapter showing these rows was
        // built from the same arrays. Before any search the list has no adapter, so no click can
        // reach a null t_id.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent =new Intent(getActivity(),TestsDescDetails.class);
                intent.putExtra("test_id",t_id[i]);
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Sends one search to the list endpoint. Each non-null argument becomes a POST parameter, and
     * null ones are left out. With all six null it shows a toast and sends nothing. Example: the
     * code dialog passes ("1234", null, null, null, null, null), so the body holds username,
     * password and test_id=1234.
     */
    public void load_data_search(final String test_id, final String lesson_id, final String grade_id, final String field_id, final String test_type, final String subject_id) {

        // When offline no request is built; the non-cancelable connection dialog is shown instead.
        if (isNetworkAvailable()) {

            if (test_id == null && lesson_id == null && grade_id == null && field_id == null && test_type == null && subject_id == null) {
                Toast.makeText(getActivity(), "لطفا یک مورد برای جستجو تکمیل شود.", Toast.LENGTH_LONG).show();
            } else {

                // POST to the list endpoint. Volley calls getParams below to build the form body.
                request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_list, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            jsonObject = new JSONObject(response);
                            // The server signals "no results" with a first element whose tid is
                            // "false". An empty array makes getJSONObject(0) throw JSONException,
                            // which lands in the catch: only the stack trace is printed and the
                            // list keeps its previous rows.
                            jsonArray1 = jsonObject.getJSONArray("response_tests_desc");
                            int countArray = jsonArray1.length();
                            if (!jsonArray1.getJSONObject(0).getString("tid").equals("false")) {

                                // New arrays sized to this response replace the previous search
                                // results, so the item click listener reads ids from the new rows.
                                t_id = new String[countArray];
                                t_name = new String[countArray];
                                t_type = new String[countArray];
                                t_lesson = new String[countArray];
                                t_count = new String[countArray];

                                for (int i = 0; i < countArray; i++) {
                                    JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

                                    t_id[i] = jsonObject1.getString("tid");
                                    t_name[i] = jsonObject1.getString("title");
                                    t_type[i] = jsonObject1.getString("type");
                                    t_lesson[i] = jsonObject1.getString("lesson");
                                    t_count[i] = jsonObject1.getString("count_q");

                                    // CustomListt takes lesson before type, and the arguments here
                                    // follow that order.
                                    CustomListt customList = new CustomListt(getActivity(), t_id, t_name,t_lesson, t_type, t_count);
                                    listView.setAdapter(customList);
                                }

                            } else {
                                Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try/catch, so the loading dialog also closes when the
                        // body fails to parse or the result is the "false" marker. The error
                        // listener dismisses it as well.
                        dialog_load.dismiss();
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error the loading dialog is closed and a toast
                        // reports the connection failure; the list is left unchanged.
                        dialog_load.dismiss();
                        Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // A fresh map is built each time Volley asks for the body. The credentials
                        // are always included.
                        Map<String, String> params = new HashMap<>();
                        params.put("username", username);
                        params.put("password", password);
                        // Only non-null filters are added. The filter dialog sends "0" for
                        // untouched placeholder spinners, so those keys are still present with
                        // value "0".
                        if (test_id != null)
                        params.put("test_id", test_id);

                        if (field_id != null)
                        params.put("field_id", field_id);

                        if (lesson_id != null)
                        params.put("lesson_id", lesson_id);

                        if (grade_id != null)
                        params.put("grade_id", grade_id);

                        if (test_type != null)
                        params.put("test_type", test_type);

                        if (subject_id != null)
                        params.put("subject_id", subject_id);

                        return params;
                    }
                };
                requestQueue.add(request);

                // The dialog is created after the request is queued. Volley posts the response to
                // the main thread, which is busy running this method, so dialog_load is always
                // assigned before either listener can dismiss it.
                dialog_load = new ProgressDialog(getActivity());
                dialog_load.setMessage("در حال بارگذاری");
                dialog_load.show();
            }
        } else {
            dialog_connection();
        }
    }

    /**
     * Returns true only when there is an active network and it reports as connected; with no
     * active network getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Non-cancelable dialog shown when a request cannot be sent. Its retry button finishes the
     * host activity and starts it again with the intent that first launched it.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry_wifi = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = getActivity().getIntent();
                getActivity().finish();
                startActivity(in);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Opens the filter dialog and queues a request for the initial grade and lesson lists. It then
     * attaches a selection listener to each spinner so that choosing a grade, lesson, subject or
     * test type fetches the next list. The search button reads the id at each spinner's current
     * position and passes them to load_data_search.
     */
    private void dialog_filter() {
        di_test_filter = new Dialog(getActivity());
        di_test_filter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_test_filter.setContentView(R.layout.dialog_search_test);

        // One progress bar per dependent spinner; each is shown while its lookup is in flight and
        // hidden by either listener.
        final ProgressBar prg_load_lesson = (ProgressBar) di_test_filter.findViewById(R.id.pg_lesson);
        final ProgressBar prg_load_field = (ProgressBar) di_test_filter.findViewById(R.id.pg_field);
        final ProgressBar prg_load_type_test = (ProgressBar) di_test_filter.findViewById(R.id.pg_type_test);
        final ProgressBar prg_load_subject = (ProgressBar) di_test_filter.findViewById(R.id.pg_subject);
        final LinearLayout ln_field = (LinearLayout) di_test_filter.findViewById(R.id.ln_field);

        final Spinner sp_lesson = (Spinner) di_test_filter.findViewById(R.id.sp_lesson);
        final Spinner sp_test_type = (Spinner) di_test_filter.findViewById(R.id.sp_type_test);
        final Spinner sp_grade = (Spinner) di_test_filter.findViewById(R.id.sp_grade);
        final Spinner sp_subject = (Spinner) di_test_filter.findViewById(R.id.sp_subject);
        final Spinner sp_field = (Spinner) di_test_filter.findViewById(R.id.sp_field);

        final ProgressBar prg_load = (ProgressBar) di_test_filter.findViewById(R.id.prg_load_test_data);
        final TextView txt_title_search = (TextView) di_test_filter.findViewById(R.id.txt_title_search);

        // Visible until the initial lists are parsed; the error listener hides it too.
        prg_load.setVisibility(View.VISIBLE);

        // If offline, only the connection dialog appears and no spinner gets an adapter, so the
        // search button's guard below rejects any search.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_data, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // The same response fills both the lesson and grade spinners, which
                            // lets the user pick a lesson before any grade.
                            JSONArray jsonArray_lesson = jsonObject.getJSONArray("response_lesson");
                            int lesson_length = jsonArray_lesson.length();

                            sp_id_lesson = new String[lesson_length];
                            sp_value_lesson = new String[lesson_length];

                            for (int i = 0; i < lesson_length; i++) {
                                JSONObject jsonObject1 = jsonArray_lesson.getJSONObject(i);
                                sp_id_lesson[i] = jsonObject1.getString("id");
                                sp_value_lesson[i] = jsonObject1.getString("title");
                            }

                            // The title array goes to the adapter, while the id array stays in the
                            // field and is read later by selected position.
                            sp_lesson.setAdapter(new Sp_Lesson_ar(getActivity(),R.layout.sp_search_test,sp_value_lesson));

                            JSONArray jsonArray_grade = jsonObject.getJSONArray("response_grade");
                            int grade_length = jsonArray_grade.length();

                            sp_id_grade = new String[grade_length];
                            sp_value_grade = new String[grade_length];

                            for (int i = 0; i < grade_length; i++) {
                                JSONObject jsonObject2 = jsonArray_grade.getJSONObject(i);
                                sp_id_grade[i] = jsonObject2.getString("id");
                                sp_value_grade[i] = jsonObject2.getString("title");
                            }

                            sp_grade.setAdapter(new Sp_Grade_ar(getActivity(),R.layout.sp_search_test,sp_value_grade));

                            // Field, subject and test type start with a single placeholder whose
                            // id is "0", so their listeners ignore the initial selection until a
                            // real list arrives.
                            sp_id_field = new String[1];
                            sp_value_field = new String[1];
                            sp_id_field[0] = "0";
                            sp_value_field[0] = "رشته تحصیلی را انتخاب کنید";
                            sp_field.setAdapter(new Sp_Field_ar(getActivity(),R.layout.sp_search_test,sp_value_field));

                            sp_id_subject = new String[1];
                            sp_value_subject = new String[1];
                            sp_id_subject[0] = "0";
                            sp_value_subject[0] = "موضوع درس را انتخاب کنید";
                            sp_subject.setAdapter(new Sp_Subject_ar(getActivity(),R.layout.sp_search_test,sp_value_subject));

                            sp_id_test_type = new String[1];
                            sp_value_test_type = new String[1];
                            sp_id_test_type[0] = "0";
                            sp_value_test_type[0] = "نوع آزمون را انتخاب کنید";
                            sp_test_type.setAdapter(new Sp_Test_Type_ar(getActivity(),R.layout.sp_search_test,sp_value_test_type));

                            txt_title_search.setText("حداقل یکی از موارد زیر را انتخاب نمایید");
                            // prg_load is hidden after a full parse, or by the error listener.
                            prg_load.setVisibility(View.INVISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    prg_load.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Only the credentials are sent; the initial lists do not depend on any
                    // choice.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            requestQueue.add(request);
        } else {
            dialog_connection();
        }


        // The selected grade id decides the field row's visibility and triggers a lesson lookup
        // for that grade. The placeholder id "0" does neither. The id must parse as an int: "1005"
        // hides the field row because it is at most 1008, while "1010" shows it.
        sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String gid_search = sp_id_grade[i];
                if (!gid_search.equals("0")) {
                    if(Integer.parseInt(gid_search) <= 1008){
                        ln_field.setVisibility(View.GONE);
                    }else {
                        ln_field.setVisibility(View.VISIBLE);
                    }
                    if (isNetworkAvailable()) {
                        // The response replaces both lesson arrays and the lesson adapter
                        // together, so the lesson listener's index i refers into the new arrays.
                        request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_lesson, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray jsonArrayLesson = jsonObject.getJSONArray("response_lesson");
                                    // A first element with id "false" means no lessons; the
                                    // previous lesson list stays in place and a toast is shown.
                                    if (!jsonArrayLesson.getJSONObject(0).getString("id").equals("false")) {

                                        int countArray = jsonArrayLesson.length();
                                        sp_id_lesson = new String[countArray];
                                        sp_value_lesson = new String[countArray];
                                        for (int i = 0; i < countArray; i++) {
                                            JSONObject jsonObject1 = jsonArrayLesson.getJSONObject(i);
                                            sp_id_lesson[i] = jsonObject1.getString("id");
                                            sp_value_lesson[i] = jsonObject1.getString("title");
                                        }

                                        sp_lesson.setAdapter(new Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson));

                                    } else {
                                        Toast.makeText(getActivity(), "هیچ درسی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs after a success, the "false" marker or a parse failure
                                // alike, so the bar never stays on after a response.
                                prg_load_lesson.setVisibility(View.GONE);
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_lesson.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> param = new HashMap<>();
                                param.put("username", username);
                                param.put("password", password);
                                // gid_search is the value captured when the grade was picked, even
                                // if the spinner changes before Volley builds the body.
                                param.put("grade_id", gid_search);
                                return param;
                            }
                        };
                        requestQueue.add(request);
                        // The bar is shown after queueing; the listener that hides it cannot run
                        // until this callback returns.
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

        // Picking a real lesson asks for its subjects and sends the lesson id together with the
        // currently selected grade.
        sp_lesson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String lid_search = sp_id_lesson[i];
                if (!lid_search.equals("0")) {
                    if (isNetworkAvailable()) {
                        // The grade position is read now on the main thread and frozen in a final
                        // local for getParams. It indexes sp_id_grade, which the initial response
                        // filled before the grade spinner got its adapter.
                        final String grade_for_subject = sp_id_grade[sp_grade.getSelectedItemPosition()];
                        request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_subject, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray jsonArrayLesson = jsonObject.getJSONArray("response_subject");
                                    // A first subject with id "false" keeps the previous subject
                                    // list and shows a toast instead.
                                    if (!jsonArrayLesson.getJSONObject(0).getString("id").equals("false")) {

                                        int countArray = jsonArrayLesson.length();
                                        sp_id_subject = new String[countArray];
                                        sp_value_subject = new String[countArray];
                                        for (int i = 0; i < countArray; i++) {
                                            JSONObject jsonObject1 = jsonArrayLesson.getJSONObject(i);
                                            sp_id_subject[i] = jsonObject1.getString("id");
                                            sp_value_subject[i] = jsonObject1.getString("title");
                                        }

                                        // The new subject adapter is built from the same array
                                        // just stored in sp_value_subject, which Sp_Subject_ar
                                        // reads by position.
                                        sp_subject.setAdapter(new Sp_Subject_ar(getActivity(), R.layout.sp_search_test, sp_value_subject));

                                    } else {
                                        Toast.makeText(getActivity(), "هیچ موضوعی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                prg_load_subject.setVisibility(View.GONE);
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_subject.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> param = new HashMap<>();
                                param.put("username", username);
                                param.put("password", password);
                                param.put("lesson_id", lid_search);
                                // The grade id was read on the main thread when the lesson was
                                // picked.
                                param.put("grade_id", grade_for_subject);
                                return param;
                            }
                        };
                        requestQueue.add(request);
                        prg_load_subject.setVisibility(View.VISIBLE);

                    } else {
                        dialog_connection();
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Picking a real subject asks for test types, sending the subject id with the currently
        // selected lesson and grade.
        sp_subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String subject_search = sp_id_subject[i];
                if (!subject_search.equals("0")) {
                    if (isNetworkAvailable()) {
                        // Lesson and grade ids are captured on the main thread at selection time,
                        // in the same way as the grade in the lesson listener.
                        final String lesson_for_type = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                        final String grade_for_type = sp_id_grade[sp_grade.getSelectedItemPosition()];
                        request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_test_type, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray jsonArrayLesson = jsonObject.getJSONArray("response_test_type");
                                    // A first test type with id "false" keeps the previous list
                                    // and shows a toast instead.
                                    if (!jsonArrayLesson.getJSONObject(0).getString("id").equals("false")) {

                                        int countArray = jsonArrayLesson.length();
                                        sp_id_test_type = new String[countArray];
                                        sp_value_test_type = new String[countArray];
                                        for (int i = 0; i < countArray; i++) {
                                            JSONObject jsonObject1 = jsonArrayLesson.getJSONObject(i);
                                            sp_id_test_type[i] = jsonObject1.getString("id");
                                            sp_value_test_type[i] = jsonObject1.getString("title");
                                        }

                                        sp_test_type.setAdapter(new Sp_Test_Type_ar(getActivity(), R.layout.sp_search_test, sp_value_test_type));

                                    } else {
                                        Toast.makeText(getActivity(), "هیچ نوع آزمونی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                prg_load_type_test.setVisibility(View.GONE);
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_type_test.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> param = new HashMap<>();
                                param.put("username", username);
                                param.put("password", password);
                                param.put("subject_id", subject_search);
                                param.put("lesson_id", lesson_for_type);
                                param.put("grade_id", grade_for_type);
                                return param;
                            }
                        };
                        requestQueue.add(request);
                        prg_load_type_test.setVisibility(View.VISIBLE);

                    } else {
                        dialog_connection();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Picking a real test type asks for fields, sending it with the currently selected
        // subject, lesson and grade. This is the last lookup in the chain.
        sp_test_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String test_type_search = sp_id_test_type[i];
                if (!test_type_search.equals("0")) {
                    if (isNetworkAvailable()) {
                        // All three earlier ids are captured at selection time; the body uses
                        // these, not whatever is selected when the request is sent.
                        final String subject_for_field = sp_id_subject[sp_subject.getSelectedItemPosition()];
                        final String lesson_for_field = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                        final String grade_for_field = sp_id_grade[sp_grade.getSelectedItemPosition()];
                        request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_load_field, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray jsonArrayLesson = jsonObject.getJSONArray("response_field");
                                    // A first field with id "false" keeps the previous field list
                                    // and shows a toast instead.
                                    if (!jsonArrayLesson.getJSONObject(0).getString("id").equals("false")) {

                                        int countArray = jsonArrayLesson.length();
                                        sp_id_field = new String[countArray];
                                        sp_value_field = new String[countArray];
                                        for (int i = 0; i < countArray; i++) {
                                            JSONObject jsonObject1 = jsonArrayLesson.getJSONObject(i);
                                            sp_id_field[i] = jsonObject1.getString("id");
                                            sp_value_field[i] = jsonObject1.getString("title");
                                        }

                                        // The field row may be hidden by the grade listener; its
                                        // list is still refreshed, and its selected id still goes
                                        // into the search.
                                        sp_field.setAdapter(new Sp_Field_ar(getActivity(), R.layout.sp_search_test, sp_value_field));

                                    } else {
                                        Toast.makeText(getActivity(), "هیچ رشته ای پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                prg_load_field.setVisibility(View.GONE);
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_field.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> param = new HashMap<>();
                                param.put("username", username);
                                param.put("password", password);
                                param.put("test_type", test_type_search);
                                param.put("subject_id", subject_for_field);
                                param.put("lesson_id", lesson_for_field);
                                param.put("grade_id", grade_for_field);
                                return param;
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
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String id_field_serch = sp_id_field[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button btn_search_tests = (Button) di_test_filter.findViewById(R.id.btn_search_advance);
        ImageView btn_close_dia = (ImageView) di_test_filter.findViewById(R.id.img_di_close);

        // cancel closes the dialog without a search; requests already queued still complete and
        // update the closed dialog's spinners.
        btn_close_dia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_test_filter.cancel();
            }
        });

        // Validates that every spinner has a selection, gathers the five ids and starts the list
        // search, then closes the filter dialog.
        btn_search_tests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A spinner without an adapter or items reports -1, as all five do when the
                // initial request failed or has not answered yet. The handler then shows the
                // loading toast and returns.
                if (sp_lesson.getSelectedItemPosition() < 0 || sp_grade.getSelectedItemPosition() < 0
                        || sp_field.getSelectedItemPosition() < 0 || sp_test_type.getSelectedItemPosition() < 0
                        || sp_subject.getSelectedItemPosition() < 0) {
                    Toast.makeText(getActivity(), "در حال بارگذاری", Toast.LENGTH_LONG).show();
                    return;
                }
                // Each id comes from its spinner's current position. Spinners left on a
                // placeholder give "0", not null, so load_data_search sends every filter key and
                // never reaches its all-null toast from here.
                String id_lesson_search = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                String id_grade_search = sp_id_grade[sp_grade.getSelectedItemPosition()];
                String id_field_search = sp_id_field[sp_field.getSelectedItemPosition()];
                String type_test_search = sp_id_test_type[sp_test_type.getSelectedItemPosition()];
                String id_subject_search = sp_id_subject[sp_subject.getSelectedItemPosition()];

                // A null test id keeps test_id out of the request body.
                String id_test_search = null;

                load_data_search(id_test_search,id_lesson_search, id_grade_search, id_field_search, type_test_search, id_subject_search);

                // The dialog closes at once; load_data_search has already shown its own loading
                // dialog, and the results arrive later.
                di_test_filter.cancel();
            }
        });

        // Back or an outside touch also closes the dialog without searching.
        di_test_filter.setCancelable(true);
        di_test_filter.show();

    }

    /**
     * Dialog that takes a test code and searches by that code alone.
     */
    private void dialog_box_search_code() {
        di_search_id = new Dialog(getActivity());
        di_search_id.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_search_id.setContentView(R.layout.dialog_search_id);

        Button btn_search = (Button) di_search_id.findViewById(R.id.btn_search);
        final EditText txt_code = (EditText) di_search_id.findViewById(R.id.txt_code);
        txt_code.setHint("کد آزمون را وارد نمایید");

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input made only of spaces counts as empty and gets
                // the prompt toast.
                String code = txt_code.getText().toString().trim();
                // Unlike the other paths, an offline state here shows a toast, not the connection
                // dialog.
                if (isNetworkAvailable()) {
                    if (code.length() > 0) {
                        // The dialog is dismissed before the search so that the loading dialog
                        // opened by load_data_search is not behind it.
                        di_search_id.dismiss();
                        load_data_search(code,null,null,null,null,null);
                    } else {
                        Toast.makeText(getActivity(), "لطفا کد آزمون را وارد نمایید", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }

            }
        });

        TextView txt_close = (TextView) di_search_id.findViewById(R.id.tv_close_dialog);
        txt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends no request.
                di_search_id.dismiss();
            }
        });

        di_search_id.setCancelable(true);
        di_search_id.show();
    }

    /**
     * List adapter for search results. The row count comes from test_ids, which is passed to
     * super, so the other four arrays must be at least as long and aligned by index.
     */
    class CustomListt extends ArrayAdapter<String> {
        private String[] test_ids;
        private String[] test_names;
        private String[] type_tests;
        private String[] lesson;
        private String[] number_questions;

        private Activity context;

        /**
         * The lesson array comes before type_tests in the parameter order; callers must keep that
         * order, or the lesson and type texts swap.
         */
        public CustomListt(Activity context, String[] test_ids, String[] test_names, String[] lesson, String[] type_tests, String[] number_questions) {
            super(context, R.layout.list_tests_desc, test_ids);
            this.context = context;
            this.test_ids = test_ids;
            this.test_names = test_names;
            this.type_tests = type_tests;
            this.lesson = lesson;
            this.number_questions = number_questions;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.list_tests_full, null, true);

            TextView tv_test_id = (TextView) listViewItem.findViewById(R.id.tv_test_id);
            TextView tv_test_name = (TextView) listViewItem.findViewById(R.id.tv_test_name);
            TextView tv_type_test = (TextView) listViewItem.findViewById(R.id.tv_type_test);
            TextView tv_count_lesson = (TextView) listViewItem.findViewById(R.id.tv_count_lesson);
            TextView tv_count_q = (TextView) listViewItem.findViewById(R.id.tv_count_q);

            tv_test_id.setText("کد آزمون : " + test_ids[position]);
            tv_test_name.setText("نام آزمون : " + test_names[position]);
            tv_type_test.setText("نوع آزمون : " + type_tests[position]);
            // The lesson text is shown as is, without a label prefix like the other four fields.
            tv_count_lesson.setText(lesson[position]);
            tv_count_q.setText("تعداد سوال : " + number_questions[position]);
            return listViewItem;
        }
    }

    /**
     * Spinner adapter for test types. The collapsed view and the drop-down rows both come from
     * getCustomView. It reads titles from the outer sp_value_test_type field, not from the array
     * passed in, so the field must be reassigned before each new adapter is built, as every
     * response here does.
     */
    public class Sp_Test_Type_ar extends ArrayAdapter<String> {
        public Sp_Test_Type_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * getLayoutInflater is the fragment's method, reachable because this is an inner class. A
         * new sp_search_test view is inflated on every call.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.tv_title_item);
            // Position indexes the field array; the count comes from the objects array given to
            // super, and the two are the same array when built.
            main_text.setText("" + sp_value_test_type[position]);

            return mySpinner;
        }
    }

    /**
     * Spinner adapter for fields; it reads sp_value_field by position, so that field must hold the
     * same array this adapter was built with.
     */
    public class Sp_Field_ar extends ArrayAdapter<String> {
        public Sp_Field_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.tv_title_item);
            // Concatenating with "" turns a null title into the text "null" instead of passing
            // null to setText.
            main_text.setText("" + sp_value_field[position]);

            return mySpinner;
        }
    }

    /**
     * Spinner adapter for grades; titles come from sp_value_grade, which only the initial filter
     * response assigns.
     */
    public class Sp_Grade_ar extends ArrayAdapter<String> {
        public Sp_Grade_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_grade[position]);

            return mySpinner;
        }
    }

    /**
     * Spinner adapter for subjects; it works the same way as the other spinner adapters but reads
     * sp_value_subject.
     */
    public class Sp_Subject_ar extends ArrayAdapter<String> {
        public Sp_Subject_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_subject[position]);

            return mySpinner;
        }
    }

    /**
     * Spinner adapter for lessons. Both the initial response and the grade lookup replace
     * sp_value_lesson right before building one of these.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {
        public Sp_Lesson_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.tv_title_item);
            // The same view serves the closed spinner and each drop-down row, so the two always
            // show the same title text.
            main_text.setText("" + sp_value_lesson[position]);

            return mySpinner;
        }
    }
}
