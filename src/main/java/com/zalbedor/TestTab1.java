/*
 * Shows a searchable, paged list of tests fetched from a server with Volley, and lets the user
 * open a test's details or its top scorers. onCreateView builds the request queue, reads the
 * stored username and password through DbHelper, and wires two buttons. One button opens a dialog
 * that searches by test code; the other opens a filter dialog whose five spinners are filled by
 * chained requests. Both dialogs end in load_data_search, which posts the credentials, any
 * non-null filter ids and a page number, then fills the list through CustomListt and rebuilds a
 * row of numbered page boxes. Tapping a page box resends the filter ids last stored by the filter
 * dialog with that box's page number, and the Volley callbacks run on the main thread and write
 * into the fragment's shared arrays.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class TestTab1 extends Fragment {

    /**
     * Loader for load_data_search. It is created right after the search request is queued and
     * dismissed by either callback, so it must already exist when a response is delivered.
     */
    ProgressDialog dialog_load;
    /**
     * One queue carries every request in this fragment. It is built in onCreateView, so no dialog
     * can send anything before that method has run.
     */
    private RequestQueue requestQueue;
    /**
     * Holds the request built most recently. Each method overwrites it before queuing, and a
     * request already in the queue keeps running after this field points elsewhere.
     */
    private StringRequest request;
    /**
     * Parsed body of the latest search response, read only inside that response callback.
     */
    private JSONObject jsonObject;
    DbHelper mydb;
    ListView listView;
    /**
     * Parallel result arrays with one entry per test, all sized to the response array length.
     * CustomListt and its click handlers index them by row position.
     */
    private String[] t_id, t_name, t_type, t_lesson, t_count, t_winner;
    /**
     * Read from the local user row in onCreateView and added to most request bodies. The winners
     * request does not send them.
     */
    private String username, password;
    private int page_num = 0;
    /**
     * The response_tests array of the latest search.
     */
    private JSONArray jsonArray1;
    /**
     * Both are refreshed on every isNetworkAvailable call.
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    private Typeface font_iransans;
    /**
     * ln_paging wraps the page row and is shown or hidden by load_data_search. ln_counter holds
     * the numbered page boxes, and each box's child index equals its view id.
     */
    private LinearLayout ln_paging, ln_counter;

    /**
     * Id and title arrays for the five filter spinners, kept in step: index n of an id array
     * belongs to index n of the matching value array, and the spinner position picks both. An id
     * of "0" marks a placeholder entry.
     */
    private String[] sp_id_lesson, sp_id_grade, sp_id_field, sp_id_test_type, sp_id_subject;
    private String[] sp_value_lesson, sp_value_grade, sp_value_field, sp_value_test_type, sp_value_subject;

    // Page data
    private String lid_page = null;
    /**
     * These hold the filter ids from the last filter search, and the page boxes resend them so a
     * page change keeps the same filter. dialog_filter resets all five to null when it opens.
     */
    private String gid_page = null;
    private String fid_page = null;
    private String tt_page = null;
    private String sbj_page = null;
    private Dialog di_test_filter;
    private Dialog di_search_id;

    ArrayAdapter<String> adapter;
    ArrayList<String> items;
    private Dialog di_test_winner;

    /**
     * Sized to the winners response, but only the first three entries are shown.
     */
    private String[] avatar_winner,name_winener,time_winner,score_winner; // Arrays has data of winner tests

    /**
     * Source of the endpoint addresses used by every request here.
     */
    ApiUrl apiUrl=new ApiUrl();

    /**
     * Builds the view, the request queue and the stored credentials, then wires the two search
     * buttons. The annotation marks the method as needing API 17 or higher.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.list_test_main, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        // On API 16 to 19 the queue runs on a HurlStack built with TLSSocketFactory. If building
        // that factory throws either checked exception, a plain HurlStack is used so the queue is
        // still created. Other versions get Volley's default stack.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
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
            requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) stack);
        }
        else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        mydb=new DbHelper(getActivity());
        // Columns 1 and 2 of the user row become the username and password that later requests
        // send. The cursor and helper are closed straight after, so the values live on only in
        // these fields.
        Cursor cr= mydb.query_user();
        username= cr.getString(1);
        password= cr.getString(2);
        cr.close();
        mydb.close();
        // Loaded once from the app assets and applied to both buttons below.
        font_iransans= Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");

        ln_paging= (LinearLayout) view.findViewById(R.id.ln_paging);
        ln_counter= (LinearLayout) view.findViewById(R.id.ln_answer);
        //-----Button for call test with code-----
        Button btn_search_id = (Button) view.findViewById(R.id.btn_search_id);
        // Button Filter data
        Button btn_search_advance = (Button) view.findViewById(R.id.btn_search_advance);

        //-----Set typeface Iran Sans for buttons-----
        btn_search_id.setTypeface(font_iransans);
        btn_search_advance.setTypeface(font_iransans);
        // Opens the filter dialog with its chained spinners.
        btn_search_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                dialog_filter();
            }
        });

        // Opens the dialog that searches for a single test by its code.
        btn_search_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                dialog_box_search_code();
            }
        });

        return view;
    }

    /**
     * Posts a test search and renders the result, leaving any null argument out of the request.
     * The code dialog passes only test_id, while the filter dialog and the page boxes pass the
     * five filter ids. page_number is always sent: "0" from both dialogs, and n+1 from the page
     * box with id n.
     */
    public void load_data_search(final String test_id, final String lesson_id, final String grade_id, final String field_id,
                                    final String test_type, final String subject_id, final String page_number) {

        // When offline, no request is made and the connection dialog is shown instead.
        if (isNetworkAvailable()) {
            // Only an all-null call is refused here. The filter dialog passes ids even when they
            // are "0" placeholders, so a search started from that dialog always passes this check.
            if (test_id == null && lesson_id == null && grade_id == null && field_id == null && test_type == null && subject_id == null) {
                Toast.makeText(getActivity(), "لطفا یک مورد برای جستجو تکمیل شود.", Toast.LENGTH_LONG).show();
            }
            else {
                request = new StringRequest(Request.Method.POST, apiUrl.url_test, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not JSON, that lacks response_tests, or whose array
                            // is empty throws JSONException. The exception is printed, and the
                            // dismiss after the catch still runs.
                            jsonObject = new JSONObject(response);
                            jsonArray1 = jsonObject.getJSONArray("response_tests");
                            int response_count = jsonArray1.length();
                            // The server marks an empty result with a single entry whose tid is
                            // the text "false". That case only shows a toast and leaves the list
                            // and page row untouched.
                            if (!jsonArray1.getJSONObject(0).getString("tid").equals("false")) {
                                //-----Assign data to Arrays-----
                                t_id = new String[response_count];
                                t_name = new String[response_count];
                                t_type = new String[response_count];
                                t_lesson = new String[response_count];
                                t_count = new String[response_count];
                                t_winner = new String[response_count];

                                for (int i = 0; i < response_count; i++) {
                                    JSONObject tests = jsonArray1.getJSONObject(i);
                                    t_id[i] = tests.getString("tid");
                                    t_name[i] = tests.getString("title");
                                    t_type[i] = tests.getString("type");
                                    t_lesson[i] = tests.getString("lesson");
                                    t_count[i] = tests.getString("count_q");
                                    t_winner[i] = tests.getString("winner");
                                    // The adapter is set on every pass, and the arrays are shared
                                    // by reference. After the last pass the list shows all
                                    // response_count rows.
                                    CustomListt listAdapter = new CustomListt(getActivity(), t_id, t_name, t_lesson, t_type, t_count, t_winner);
                                    listView.setAdapter(listAdapter);
                                }
                                //-----add button paging with paging data-----
                                if (ln_counter.getChildCount() > 0) {
                                    ln_counter.removeAllViews();
                                    ln_paging.setVisibility(View.INVISIBLE);
                                }
                                // Response array of paging data
                                JSONArray jArray_test_page = jsonObject.getJSONArray("response_test_page");
                                JSONObject pages = jArray_test_page.getJSONObject(0);
                                if (!pages.getString("pages").equals("false")) {

                                    ln_paging.setVisibility(View.VISIBLE);

                                    // Current page number
                                    int current_page = Integer.parseInt(pages.getString("current_page"));

                                    // Assign all pages in Arrays
                                    String[] all_pages = pages.getString("pages").split(",");

                                    // Add pages in page linearlayout
                                    for (int i = 0; i < all_pages.length; i++) {
                                        // Each box gets id i and label i+1, and the click listener
                                        // turns that id back into page i+1. A pages value with
                                        // three comma-separated entries gives boxes labelled 1, 2
                                        // and 3 with ids 0, 1 and 2.
                                        TextView textView1 = new TextView(getActivity());
                                        textView1.setId(i);
                                        textView1.setText(i + 1 + "");
                                        textView1.setTextSize(14);
                                        textView1.setWidth(80);
                                        textView1.setHeight(80);
                                        textView1.setGravity(Gravity.CENTER);
                                        textView1.setPadding(7, 7, 7, 7);
                                        // A current_page of 0, which both dialogs request,
                                        // highlights the first box. Any other value n highlights
                                        // the box at index n-1; with current_page 3, the box
                                        // labelled 3 at index 2 gets the highlight colors.
                                        if ((current_page == 0 && i == 0) || (current_page == (i + 1) && current_page != 0)) {
                                            textView1.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            textView1.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {
                                            textView1.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            textView1.setTextColor(getResources().getColor(R.color.colorhead));
                                        }
                                        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        buttonLayout.setMargins(10, 10, 10, 10);
                                        textView1.setLayoutParams(buttonLayout);

                                        // Set onclicklistener
                                        textView1.setOnClickListener(listener);

                                        ln_counter.addView(textView1);
                                    }
                                    // Scroll the paging bar to its right end
                                    final HorizontalScrollView scrollview = ((HorizontalScrollView) (getActivity()).findViewById(R.id.hz_scroll));
                                    // FOCUS_RIGHT moves the row to its right end.
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.fullScroll(ScrollView.FOCUS_RIGHT);
                                        }
                                    });

                                } else {
                                    // Hide paging LinearLayout
                                    ln_paging.setVisibility(View.GONE);
                                }

                            } else {
                                // Reached when the server's "false" marker says nothing matched.
                                Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after a handled result and also after a JSONException, so a parse
                        // failure still closes the loader.
                        dialog_load.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error the loader closes and a toast reports the
                        // failed connection. The list keeps whatever it showed before.
                        dialog_load.dismiss();
                        Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls this when it builds the body. The final arguments were
                        // captured when load_data_search ran, so a later call with other ids does
                        // not change a request already queued.
                        Map<String, String> param = new HashMap<>();
                        param.put("username", username);
                        param.put("password", password);
                        // page_number is sent even when every other value is absent.
                        param.put("page_number", page_number);

                        // Each filter key is added only when its argument is non-null. A code
                        // search therefore sends test_id and no filter ids, while a filter search
                        // sends all five and no test_id.
                        if (test_id != null) {
                            param.put("test_id", test_id);
                        }
                        if (lesson_id != null) {
                            param.put("lesson_id", lesson_id);
                        }
                        if (field_id != null) {
                            param.put("field_id", field_id);
                        }
                        if (grade_id != null) {
                            param.put("grade_id", grade_id);
                        }
                        if (test_type != null) {
                            param.put("test_type", test_type);
                        }
                        if (subject_id != null) {
                            param.put("subject_id", subject_id);
                        }
                        return param;
                    }
                };
                // The request is queued before the loader exists. This works because Volley
                // delivers responses on the main thread, which is still running this method until
                // the loader is shown.
                requestQueue.add(request);
                dialog_load = new ProgressDialog(getActivity());
                dialog_load.setMessage("در حال بارگذاری");
                dialog_load.show();
            }
        }
        else {
            dialog_connection();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. It checks the
     * device's link, not whether the server answers.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a blocking dialog whose only way out is retry. Retry finishes the host activity and
     * starts it again with its own intent, so the whole screen is rebuilt.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(1);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        // Not cancelable, so back presses and outside taps do not close it.
        di.setCancelable(false);
        di.show();
    }

    /**
     * Opens the filter dialog and fills its five spinners in a chain. One request loads lessons
     * and grades and puts a single placeholder into field, subject and test type. After that,
     * choosing a grade reloads lessons, a lesson loads subjects, a subject loads test types and a
     * test type loads fields, each request sending the ids already picked above it. The search
     * button copies the chosen ids into the page fields and runs load_data_search for page "0".
     */
    private void dialog_filter() {
        di_test_filter = new Dialog(getActivity());
        di_test_filter.requestWindowFeature(1);
        di_test_filter.setContentView(R.layout.dialog_search_test);
        // clear data page for filter
        lid_page = null;
        // While these stay null, a tap on an old page box reaches the all-null check in
        // load_data_search and only shows a toast.
        gid_page = null;
        fid_page = null;
        tt_page = null;
        sbj_page = null;

        // Progress bar
        final ProgressBar prg_load_lesson, prg_load_field_view, prg_load_type_test, prg_load_subject;
        // One loader per chained spinner, shown while that spinner's list is being fetched.
        prg_load_lesson = (ProgressBar) di_test_filter.findViewById(R.id.pg_lesson);
        prg_load_field_view = (ProgressBar) di_test_filter.findViewById(R.id.pg_field);
        prg_load_type_test = (ProgressBar) di_test_filter.findViewById(R.id.pg_type_test);
        prg_load_subject = (ProgressBar) di_test_filter.findViewById(R.id.pg_subject);

        // Layout
        final LinearLayout ln_field = (LinearLayout) di_test_filter.findViewById(R.id.ln_field);

        // Spinner
        final Spinner sp_lesson, sp_test_type, sp_grade, sp_subject, sp_field;

        sp_lesson = (Spinner) di_test_filter.findViewById(R.id.sp_lesson);
        sp_test_type = (Spinner) di_test_filter.findViewById(R.id.sp_type_test);
        sp_grade = (Spinner) di_test_filter.findViewById(R.id.sp_grade);
        sp_subject = (Spinner) di_test_filter.findViewById(R.id.sp_subject);
        sp_field = (Spinner) di_test_filter.findViewById(R.id.sp_field);

        // Covers the first load of lessons and grades.
        final ProgressBar prg_load= (ProgressBar) di_test_filter.findViewById(R.id.prg_load_test_data);
        final TextView txt_title_search= (TextView) di_test_filter.findViewById(R.id.txt_title_search);


        // Shown before the first request and hidden only when its JSON parses fully or the request
        // fails. A JSONException leaves it visible.
        prg_load.setVisibility(View.VISIBLE);

        // When offline, the connection dialog opens and the filter dialog still shows beneath it
        // with no adapters set.
        if (isNetworkAvailable()) {
            //--------------------------------------------------------------------------
            // REQUEST LOAD DATA for SPINNERS LESSON and GRADE, defaults for the others
            //--------------------------------------------------------------------------
            request=new StringRequest(Request.Method.POST, apiUrl.url_test_load_data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        try {
                            JSONObject js_get= new JSONObject(response);

                            //----------------------
                            // Assign Data Lesson
                            //----------------------

                            JSONArray arr_lesson= js_get.getJSONArray("response_lesson");
                            // Lesson ids and titles are copied in server order, so spinner
                            // position n maps to sp_id_lesson[n] and sp_value_lesson[n].
                            int rch= arr_lesson.length();

                            sp_id_lesson= new String[rch];
                            sp_value_lesson= new String[rch];
                            for (int j=0; j<rch; j++) {
                                JSONObject obb= arr_lesson.getJSONObject(j);
                                String idg= obb.getString("id");
                                String valg= obb.getString("title");
                                sp_id_lesson[j]=idg;
                                sp_value_lesson[j]=valg;
                            }

                            // SetAdapter
                            Sp_Lesson_ar adap= new Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson);
                            // The adapter gets the same array that its rows read from
                            // sp_value_lesson.
                            sp_lesson.setAdapter(adap);

                            //----------------------
                            // Assign Data Grade
                            //----------------------

                            JSONArray arr_grade= js_get.getJSONArray("response_grade");
                            // Grades follow the same pattern as lessons, and the grade listener
                            // later indexes sp_id_grade by spinner position.
                            int rch2= arr_grade.length();

                            sp_id_grade= new String[rch2];
                            sp_value_grade= new String[rch2];
                            for (int j=0; j<rch2; j++) {
                                JSONObject obb_grd= arr_grade.getJSONObject(j);
                                String idg= obb_grd.getString("id");
                                String valg= obb_grd.getString("title");
                                sp_id_grade[j]=idg;
                                sp_value_grade[j]=valg;
                            }

                            // SetAdapter
                            Sp_Grade_ar adap2= new Sp_Grade_ar(getActivity(), R.layout.sp_search_test, sp_value_grade);
                            sp_grade.setAdapter(adap2);

                            //-----Set Adapter for default Field Spinner

                            sp_id_field= new String[1];
                            // Field, subject and test type start with one placeholder whose id is
                            // "0". Their listeners ignore id "0", so a selection of that first
                            // entry sends no request.
                            sp_value_field= new String[1];
                            sp_id_field[0]="0";
                            sp_value_field[0]="رشته تحصیلی را انتخاب کنید";

                            Sp_Field_ar adap3= new Sp_Field_ar(getActivity(), R.layout.sp_search_test, sp_value_field);

                            sp_field.setAdapter(adap3);
                            //-----Set Adapter for default Subject Spinner

                            sp_id_subject= new String[1];
                            sp_value_subject= new String[1];
                            sp_id_subject[0]="0";
                            sp_value_subject[0]="موضوع درس را انتخاب کنید";

                            Sp_Subject_ar adap4= new Sp_Subject_ar(getActivity(), R.layout.sp_search_test, sp_value_subject);

                            sp_subject.setAdapter(adap4);// Set Adapter

                            //-----Set Adapter for default TestType Spinner

                            sp_id_test_type= new String[1];
                            sp_value_test_type= new String[1];
                            sp_id_test_type[0]="0";
                            sp_value_test_type[0]="نوع آزمون را انتخاب کنید";

                            Sp_Test_Type_ar adap5= new Sp_Test_Type_ar(getActivity(), R.layout.sp_search_test, sp_value_test_type);

                            sp_test_type.setAdapter(adap5); // Set Adapter

                            // Set only after all five adapters are in place.
                            txt_title_search.setText("حداقل یکی از موارد زیر را انتخاب نمایید");
                            prg_load.setVisibility(View.INVISIBLE);

                        }catch (JSONException ww) {
                            ww.printStackTrace();
                        }
                    }
                    else {
                        // With a null body, no adapter is set and the loader stays visible.
                        Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the loader hides and the spinners keep whatever adapters they
                    // had.
                    prg_load.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // The first load sends only the credentials, with no filter ids.
                    Map<String, String> param = new HashMap<>();
                    param.put("username", username);
                    param.put("password", password);
                    return param;
                }

            };
            requestQueue.add(request);
        }
        else {
            dialog_connection();
        }

        //---------------------------------------------------
        // Spinner Grade (پایه تحصیلی)
        //---------------------------------------------------
        sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen position indexes sp_id_grade. An id of "0" is a placeholder and
                // triggers nothing.
                final String gid_search= sp_id_grade[position];
                if (!gid_search.equals("0")) {

                    // Grade ids up to 1008 hide the field row and larger ids show it; with id 1009
                    // the field spinner becomes visible. A non-numeric id would make parseInt
                    // throw.
                    if (Integer.parseInt(gid_search)<=1008) {
                        // Hide Field Spinner
                        ln_field.setVisibility(View.GONE);
                    }
                    else {
                        // Show Field Spinner
                        ln_field.setVisibility(View.VISIBLE);
                    }

                    if (isNetworkAvailable()) {

                        // Reloads lessons for the chosen grade, replacing sp_id_lesson and
                        // sp_value_lesson together so the two arrays stay in step.
                        request=new StringRequest(Request.Method.POST, apiUrl.url_test_load_lesson, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject obj= new JSONObject(response);
                                    JSONArray arr= obj.getJSONArray("response_lesson");

                                    // A first entry whose id is "false" means the grade has no
                                    // lessons. The old arrays and adapter stay as they were, and a
                                    // toast appears.
                                    if (!arr.getJSONObject(0).getString("id").equals("false")) {
                                        int rch= arr.length();

                                        sp_id_lesson= new String[rch];
                                        sp_value_lesson= new String[rch];
                                        for (int j=0; j<rch; j++) {
                                            JSONObject ob= arr.getJSONObject(j);
                                            String id= ob.getString("id");
                                            String val= ob.getString("title");
                                            sp_id_lesson[j]=id;
                                            sp_value_lesson[j]=val;
                                        }

                                        // SetAdapter
                                        Sp_Lesson_ar adap= new Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson);

                                        sp_lesson.setAdapter(adap);

                                    }
                                    else {
                                        Toast.makeText(getActivity(), "هیچ درسی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                }catch (JSONException ww) {
                                    ww.printStackTrace();
                                }
                                // Hidden after a success, after a "false" result and after a
                                // JSONException.
                                prg_load_lesson.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener() {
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
                                param.put("grade_id", gid_search);
                                return param;
                            }

                        };
                        requestQueue.add(request);
                        // Shown after queuing, which works because the response can only be
                        // delivered on the main thread once this listener returns.
                        prg_load_lesson.setVisibility(View.VISIBLE);
                    }
                    else {
                        dialog_connection();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //-------------------------------------------------------------
        // Spinner Lesson (درس)
        //-------------------------------------------------------------

        sp_lesson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Lesson id for the chosen row; the placeholder "0" triggers nothing.
                final String lid_search= sp_id_lesson[position];
                if (!lid_search.equals("0")) {

                    if (isNetworkAvailable()) {

                        final String grade_for_subject= sp_id_grade[sp_grade.getSelectedItemPosition()];
                        // Fetches the subjects that match the chosen lesson and grade into
                        // sp_id_subject and sp_value_subject.
                        request=new StringRequest(Request.Method.POST, apiUrl.url_test_load_subject, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject obj= new JSONObject(response);
                                    JSONArray arr= obj.getJSONArray("response_subject");

                                    // The "false" marker keeps the previous subjects and shows a
                                    // toast.
                                    if (!arr.getJSONObject(0).getString("id").equals("false")) {
                                        int rch= arr.length();

                                        sp_id_subject= new String[rch];
                                        sp_value_subject= new String[rch];
                                        for (int j=0; j<rch; j++) {
                                            JSONObject ob= arr.getJSONObject(j);
                                            String id= ob.getString("id");
                                            String val= ob.getString("title");
                                            sp_id_subject[j]=id;
                                            sp_value_subject[j]=val;
                                        }

                                        // SetAdapter
                                        Sp_Subject_ar adap= new Sp_Subject_ar(getActivity(), R.layout.sp_search_test, sp_value_subject);

                                        sp_subject.setAdapter(adap);

                                    }
                                    else {
                                        Toast.makeText(getActivity(), "هیچ موضوعی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                }catch (JSONException ww) {
                                    ww.printStackTrace();
                                }
                                // Hidden on every handled result, including a parse failure.
                                prg_load_subject.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener() {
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
                                // chosen.
                                param.put("grade_id", grade_for_subject);
                                return param;
                            }

                        };
                        requestQueue.add(request);
                        prg_load_subject.setVisibility(View.VISIBLE);
                    }
                    else {
                        dialog_connection();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //------------------------------------------------
        // Spinner Subject (موضوع)
        //------------------------------------------------
        sp_subject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Subject id for the chosen row; the placeholder "0" triggers nothing.
                final String subject_search= sp_id_subject[position];

                if (!subject_search.equals("0")) {

                    if (isNetworkAvailable()) {

                        // The lesson and grade ids are read now and captured as finals, so
                        // getParams sends the values that were selected when the subject was
                        // picked.
                        final String lesson_for_type= sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                        final String grade_for_type= sp_id_grade[sp_grade.getSelectedItemPosition()];
                        // Fetches test types for the chosen subject, lesson and grade.
                        request=new StringRequest(Request.Method.POST, apiUrl.url_test_load_test_type, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject obj= new JSONObject(response);
                                    JSONArray arr= obj.getJSONArray("response_test_type");

                                    // The "false" marker keeps the previous test types and shows a
                                    // toast.
                                    if (!arr.getJSONObject(0).getString("id").equals("false")) {
                                        int rch= arr.length();

                                        sp_id_test_type= new String[rch];
                                        sp_value_test_type= new String[rch];
                                        for (int j=0; j<rch; j++) {
                                            JSONObject ob= arr.getJSONObject(j);
                                            String id= ob.getString("id");
                                            String val= ob.getString("title");
                                            sp_id_test_type[j]=id;
                                            sp_value_test_type[j]=val;
                                        }

                                        // SetAdapter
                                        Sp_Test_Type_ar adap= new Sp_Test_Type_ar(getActivity(), R.layout.sp_search_test, sp_value_test_type);

                                        sp_test_type.setAdapter(adap);

                                    }
                                    else {
                                        Toast.makeText(getActivity(), "هیچ نوع آزمونی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }
                                }catch (JSONException ww) {
                                    ww.printStackTrace();
                                }
                                prg_load_type_test.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener() {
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
                    }
                    else {
                        dialog_connection();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ProgressBar prg_load_field= prg_load_field_view;

        //-------------------------------------------------
        // Spinner for Test Type (نوع آزمون)
        //-------------------------------------------------

        sp_test_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Test type id for the chosen row; the placeholder "0" triggers nothing.
                final String test_type_search= sp_id_test_type[position];

                if (!test_type_search.equals("0")) {

                    if (isNetworkAvailable()) {

                        // The field request takes all four choices above it, so the field list
                        // depends on subject, lesson, grade and test type.
                        final String subject_for_field= sp_id_subject[sp_subject.getSelectedItemPosition()];
                        final String lesson_for_field= sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                        final String grade_for_field= sp_id_grade[sp_grade.getSelectedItemPosition()];
                        request=new StringRequest(Request.Method.POST, apiUrl.url_test_load_field, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject obj= new JSONObject(response);
                                    JSONArray arr= obj.getJSONArray("response_field");

                                    // The "false" marker keeps the previous fields and shows a
                                    // toast.
                                    if (!arr.getJSONObject(0).getString("id").equals("false")) {
                                        int rch= arr.length();

                                        sp_id_field= new String[rch];
                                        sp_value_field= new String[rch];
                                        for (int j=0; j<rch; j++) {
                                            JSONObject ob= arr.getJSONObject(j);
                                            String id= ob.getString("id");
                                            String val= ob.getString("title");
                                            sp_id_field[j]=id;
                                            sp_value_field[j]=val;
                                        }

                                        // SetAdapter
                                        Sp_Field_ar adap= new Sp_Field_ar(getActivity(), R.layout.sp_search_test, sp_value_field);

                                        sp_field.setAdapter(adap);

                                    }
                                    else {
                                        Toast.makeText(getActivity(), "هیچ رشته ای پیدا نشد", Toast.LENGTH_LONG).show();

                                    }
                                }catch (JSONException ww) {
                                    ww.printStackTrace();
                                }
                                // Hidden on every handled result, including a parse failure.
                                prg_load_field.setVisibility(View.GONE);
                            }
                        }, new Response.ErrorListener() {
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

                    }
                    else {
                        dialog_connection();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //------------------------------------------
        // Spinner for Field (رشته)
        //------------------------------------------

        sp_field.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String fid= sp_id_field[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Search button
        Button btn_search_advance= (Button) di_test_filter.findViewById(R.id.btn_search_advance);

        //--------------------------------------------
        // Close Dialog
        //--------------------------------------------
        ImageView btn_close_dialog= (ImageView) di_test_filter.findViewById(R.id.img_di_close);

        btn_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling leaves the page fields null, as they were set when the dialog opened.
                di_test_filter.cancel();
            }
        });

        //----------------------------------------------
        // Button
        //----------------------------------------------

        btn_search_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses to search until all five id arrays exist and every spinner has a
                // selection. On a first opening, sp_id_lesson and sp_id_grade stay null until the
                // load completes. A spinner with no adapter reports position -1, which is also
                // refused with the loading toast.
                if (sp_id_lesson == null || sp_id_grade == null || sp_id_field == null || sp_id_test_type == null || sp_id_subject == null
                        || sp_lesson.getSelectedItemPosition() < 0 || sp_grade.getSelectedItemPosition() < 0 || sp_field.getSelectedItemPosition() < 0
                        || sp_test_type.getSelectedItemPosition() < 0 || sp_subject.getSelectedItemPosition() < 0) {
                    Toast.makeText(getActivity(), "در حال بارگذاری", Toast.LENGTH_LONG).show();
                    return;
                }
                // Placeholder ids are copied as they are, so a spinner left on its first entry
                // still sends "0" for that key.
                lid_page= sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                gid_page= sp_id_grade[sp_grade.getSelectedItemPosition()];
                fid_page= sp_id_field[sp_field.getSelectedItemPosition()];
                tt_page= sp_id_test_type[sp_test_type.getSelectedItemPosition()];
                sbj_page= sp_id_subject[sp_subject.getSelectedItemPosition()];

                // Page "0" asks for the first page. The page boxes then resend these same stored
                // ids with their own page numbers.
                load_data_search(null, lid_page, gid_page, fid_page, tt_page, sbj_page, "0");

                // The dialog closes right after the request is queued, and the result appears in
                // the list behind it.
                di_test_filter.cancel();
            }
        });

        di_test_filter.setCancelable(true);
        di_test_filter.show();
    }

    /**
     * Shows the top scorers of one test in a dialog with three fixed places. The request sends
     * only test_id; the response fills the winner arrays, and the first three entries go into the
     * name, score, time and avatar views.
     */
    private void dialog_winner(String id_test) {

        final String test_id= id_test;

        di_test_winner = new Dialog(getActivity());
        di_test_winner.requestWindowFeature(1);
        di_test_winner.setContentView(R.layout.dialog_winner_test);

        final TextView txt_name1 = (TextView) di_test_winner.findViewById(R.id.txt_name1);
        final TextView txt_name2 = (TextView) di_test_winner.findViewById(R.id.txt_name2);
        final TextView txt_name3 = (TextView) di_test_winner.findViewById(R.id.txt_name3);
        final TextView txt_result1 = (TextView) di_test_winner.findViewById(R.id.txt_result1);
        final TextView txt_result2 = (TextView) di_test_winner.findViewById(R.id.txt_result2);
        final TextView txt_result3 = (TextView) di_test_winner.findViewById(R.id.txt_result3);
        final TextView txt_time1= (TextView) di_test_winner.findViewById(R.id.txt_time1);
        final TextView txt_time2= (TextView) di_test_winner.findViewById(R.id.txt_time2);
        final TextView txt_time3= (TextView) di_test_winner.findViewById(R.id.txt_time3);
        final ImageView img_avatar1= (ImageView) di_test_winner.findViewById(R.id.avatar1);
        final ImageView img_avatar2= (ImageView) di_test_winner.findViewById(R.id.avatar2);
        final ImageView img_avatar3= (ImageView) di_test_winner.findViewById(R.id.avatar3);
        new ArrayList<>();
        Spinner sp_lesson= (Spinner) di_test_winner.findViewById(R.id.sp_lesson);
        final ProgressBar prg_loading= (ProgressBar) di_test_winner.findViewById(R.id.prg_loading);

        // Stays visible until the winners are shown or the request fails.
        prg_loading.setVisibility(View.VISIBLE);

        if (isNetworkAvailable()) {

            request=new StringRequest(Request.Method.POST, apiUrl.url_test_winner, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject obj= new JSONObject(response);
                        // response_test_winner must exist. An empty array fills no places and
                        // still hides the loader.
                        JSONArray arr= obj.getJSONArray("response_test_winner");
                        int rch= arr.length();

                        // Assign data in Arrays

                        avatar_winner= new String[rch];
                        name_winener= new String[rch];
                        time_winner= new String[rch];
                        score_winner= new String[rch];

                        for (int i=0; i<rch; i++) {

                            JSONObject ob= arr.getJSONObject(i);

                            // asign value by arrays

                            avatar_winner[i]= ob.getString("img_avatar");
                            name_winener[i]= ob.getString("fullname");
                            time_winner[i]= ob.getString("duration");
                            score_winner[i]= ob.getString("result_n");

                        }

                        // Show value in the Views

                        // Up to three places are filled; a test with fewer winners leaves the
                        // rest empty.
                        TextView[] txt_name = {txt_name1, txt_name2, txt_name3}, txt_result = {txt_result1, txt_result2, txt_result3}, txt_time = {txt_time1, txt_time2, txt_time3};
                        ImageView[] img_avatar = {img_avatar1, img_avatar2, img_avatar3};
                        for (int i = 0; i < Math.min(rch, 3); i++) {
                            txt_name[i].setText(name_winener[i]);
                            // The score gets a leading percent sign and the time a trailing
                            // apostrophe, so a result_n of 85 and a duration of 12 appear as %85
                            // and 12'.
                            txt_result[i].setText("%"+score_winner[i]);
                            txt_time[i].setText(time_winner[i]+"'");
                            // Picasso loads each avatar from its string in the background into the
                            // matching image view.
                            Picasso.with(getActivity()).load(avatar_winner[i]).into(img_avatar[i]);
                        }

                        // The loader is hidden once the places are filled. A JSONException
                        // leaves it visible.
                        prg_loading.setVisibility(View.INVISIBLE);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    prg_loading.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    // Only the test id is sent, without the stored credentials.
                    param.put("test_id", test_id);
                    return param;
                }
            };
            //-----set Time Delay-----
            request.setRetryPolicy(new DefaultRetryPolicy(900000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The retry policy set above gives each attempt a 900000 ms timeout, which is fifteen
            // minutes, with Volley's default retry count and backoff.
            requestQueue.add(request);
        }
        else {
            // When offline, the connection dialog opens over the winners dialog, whose loader
            // stays visible.
            dialog_connection();
        }

        // Close Dialog
        ImageView btn_close_dialog= (ImageView) di_test_winner.findViewById(R.id.img_di_close);

        btn_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling hides the dialog, but a pending request can still fill its views when
                // it returns.
                di_test_winner.cancel();
            }
        });

        di_test_winner.setCancelable(true);
        di_test_winner.show();
    }
    //-----Dialog Box search a Test with code-----
    private void dialog_box_search_code() {
        // Holds one text box and a search button that sends the typed code as test_id.
        di_search_id = new Dialog(getActivity());
        di_search_id.requestWindowFeature(1);
        di_search_id.setContentView(R.layout.dialog_search_id);

        Button btn_search= (Button) di_search_id.findViewById(R.id.btn_search);
        final EditText txt_code= (EditText) di_search_id.findViewById(R.id.txt_code);

        txt_code.setHint("کد آزمون را وارد نمایید");

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is trimmed, so a code made only of spaces counts as empty.
                String code= txt_code.getText().toString().trim();
                // When offline, this path only shows a toast, unlike the other entry points, which
                // open the connection dialog.
                if (isNetworkAvailable()) {
                    if (code.length()>0) {
                        // Closed before load_data_search opens its loader.
                        di_search_id.dismiss();

                        // The code goes in as test_id with no filter ids and page "0". The stored
                        // page fields are not changed.
                        load_data_search(code, null, null, null, null, null, "0");

                    }
                    else {
                        Toast.makeText(getActivity(), "لطفا کد آزمون را وارد نمایید", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView txt_close= (TextView) di_search_id.findViewById(R.id.tv_close_dialog);
        txt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends nothing.
                di_search_id.dismiss();
            }
        });
        di_search_id.setCancelable(true);
        di_search_id.show();
    }


    // Adapter Custom Listview
    class CustomListt extends ArrayAdapter<String> {

        /**
         * Parallel arrays passed in by reference; getView reads each one by row position.
         */
        private Activity context;
        private String[] test_ids;
        private String[] test_names;
        private String[] lessons;
        private String[] type_tests;
        private String[] number_questions;
        private String[] stu_winner;

        public CustomListt(Activity context, String[] test_ids, String[] test_names, String[] lessons, String[] type_tests, String[] number_questions, String[] stu_winner) {

            // The superclass gets test_ids, so the row count is test_ids.length, and every other
            // array must be at least that long.
            super(context, R.layout.list_tests, test_ids);
            this.context = context;
            this.test_ids = test_ids;
            this.test_names = test_names;
            this.lessons= lessons;
            this.type_tests = type_tests;
            this.number_questions = number_questions;
            this.stu_winner= stu_winner;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call, and the view argument passed in is not reused.
            View row_view = inflater.inflate(R.layout.list_tests, null, true);

            TextView txt_code = (TextView) row_view.findViewById(R.id.tv_test_id);
            TextView txt_name = (TextView) row_view.findViewById(R.id.tv_test_name);
            TextView txt_lesson = (TextView) row_view.findViewById(R.id.tv_lesson);
            TextView txt_type = (TextView) row_view.findViewById(R.id.tv_type_test);
            TextView txt_count = (TextView) row_view.findViewById(R.id.tv_count_q);
            ImageView img_winner = (ImageView) row_view.findViewById(R.id.img_winner);

            // Assign
            txt_code.setText("کد آزمون : " + test_ids[position]);
            txt_name.setText("نام آزمون : " + test_names[position]);
            txt_lesson.setText("نام درس : " + lessons[position]);
            txt_type.setText("نوع آزمون : " + type_tests[position]);
            txt_count.setText(number_questions[position] + " سوال ");
            // The winner icon is loaded by Picasso from this row's entry in stu_winner.
            Picasso.with(getActivity()).load(stu_winner[position]).into(img_winner);

            LinearLayout touch_the_layout = (LinearLayout) row_view.findViewById(R.id.ln_item);
            ImageView touch_the_img_winner = (ImageView) row_view.findViewById(R.id.img_winner);

            // A row tap opens TestsDetails, passing the test id from the fragment's t_id array at
            // this position as the test_id extra.
            touch_the_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Go to the intent test details
                    Intent intent=new Intent(getActivity(), TestsDetails.class);
                    intent.putExtra("test_id", t_id[position]);
                    startActivity(intent);
                }
            });

            // A tap on the winner icon opens the winners dialog for the same test id.
            touch_the_img_winner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get test id

                    String _test_id= t_id[position];

                    // Show the winners dialog
                    dialog_winner(_test_id);
                }
            });

            return row_view;
        }
    }

    /**
     * Shared by every page box. A box's id is its index n; the loop highlights only index n, then
     * requests page n+1 with the stored filter ids. The box labelled 2 has id 1 and sends
     * page_number "2", and the response then replaces these boxes with new ones colored from
     * resources.
     */
    View.OnClickListener listener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Call method request by pagination
            int position= v.getId();

            for (int i=0; i<ln_counter.getChildCount(); i++) {

                // ln_counter only ever receives TextViews from load_data_search, so this cast
                // matches what the row holds.
                TextView vv= (TextView) ln_counter.getChildAt(i);

                if (i==position) {
                    vv.setBackgroundColor(Color.parseColor("#33CC99"));
                    vv.setTextColor(Color.parseColor("#FFFFFF"));
                }
                else {
                    vv.setBackgroundColor(Color.parseColor("#fcb017"));
                    vv.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }

            // test_id is null here, so a page change always repeats the filter search rather than
            // a code search.
            load_data_search(null, lid_page, gid_page, fid_page, tt_page, sbj_page, String.valueOf(position+1));

        }
    };

    // SPINNER LESSON CUSTOM AREA

    public class Sp_Lesson_ar extends ArrayAdapter<String> {

        /**
         * The data array only sets the item count. The text shown comes from the fragment's
         * sp_value_lesson, which is the same array when this adapter is built.
         */
        public Sp_Lesson_ar(Context ctx, @LayoutRes int ct, String[] data) {
            super(ctx, ct, data);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // The closed spinner and its dropdown share one builder, so both show the same row
            // layout.
            return getCustomView(position, convertView, parent);

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            // getLayoutInflater resolves to the enclosing fragment's inflater, and a fresh row is
            // inflated on each call.
            View row= getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView t_t_item= (TextView) row.findViewById(R.id.tv_title_item);

            // The empty-string prefix turns the entry into text, so a null title would show as
            // null.
            t_t_item.setText(""+sp_value_lesson[position]);

            return row;
        }
    }

    //--------------------------------------------------------------------------
    // SPINNER GRADE CUSTOM AREA
    //--------------------------------------------------------------------------

    public class Sp_Grade_ar extends ArrayAdapter<String> {

        /**
         * Counts rows from the data array and reads the titles from sp_value_grade.
         */
        public Sp_Grade_ar(Context ctx, @LayoutRes int ct, String[] data) {
            super(ctx, ct, data);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Dropdown rows use the same builder as the closed view.
            return getCustomView(position, convertView, parent);

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            View row= getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView t_t_item= (TextView) row.findViewById(R.id.tv_title_item);

            // Grade titles come from the fragment array, which was replaced together with
            // sp_id_grade, so the spinner position still matches the id.
            t_t_item.setText(""+sp_value_grade[position]);

            return row;
        }
    }

    //--------------------------------------------------------------------------
    // SPINNER FIELD CUSTOM AREA
    //--------------------------------------------------------------------------

    public class Sp_Field_ar extends ArrayAdapter<String> {

        /**
         * Starts with the one-entry placeholder array and later gets the array loaded by the test
         * type listener.
         */
        public Sp_Field_ar(Context ctx, @LayoutRes int ct, String[] data) {
            super(ctx, ct, data);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Dropdown rows use the same builder as the closed view.
            return getCustomView(position, convertView, parent);

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            View row= getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView t_t_item= (TextView) row.findViewById(R.id.tv_title_item);

            // Reads sp_value_field by position, matching sp_id_field at that same index.
            t_t_item.setText(""+sp_value_field[position]);

            return row;
        }
    }

    //--------------------------------------------------------------------------
    // SPINNER TEST TYPE CUSTOM AREA
    //--------------------------------------------------------------------------

    public class Sp_Test_Type_ar extends ArrayAdapter<String> {

        /**
         * Starts with the placeholder array and later gets the array loaded by the subject
         * listener.
         */
        public Sp_Test_Type_ar(Context ctx, @LayoutRes int ct, String[] data) {
            super(ctx, ct, data);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Dropdown rows use the same builder as the closed view.
            return getCustomView(position, convertView, parent);

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            View row= getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView t_t_item= (TextView) row.findViewById(R.id.tv_title_item);

            // Reads sp_value_test_type by position, matching sp_id_test_type at that same index.
            t_t_item.setText(""+sp_value_test_type[position]);

            return row;
        }
    }

    //--------------------------------------------------------------------------
    // SPINNER SUBJECT CUSTOM AREA
    //--------------------------------------------------------------------------

    public class Sp_Subject_ar extends ArrayAdapter<String> {

        /**
         * Starts with the placeholder array and later gets the array loaded by the lesson
         * listener.
         */
        public Sp_Subject_ar(Context ctx, @LayoutRes int ct, String[] data) {
            super(ctx, ct, data);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Dropdown rows use the same builder as the closed view.
            return getCustomView(position, convertView, parent);

        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, View convertView, ViewGroup parent) {

            View row= getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView t_t_item= (TextView) row.findViewById(R.id.tv_title_item);

            // Reads sp_value_subject by position, matching sp_id_subject at that same index.
            t_t_item.setText(""+sp_value_subject[position]);

            return row;
        }
    }

}
