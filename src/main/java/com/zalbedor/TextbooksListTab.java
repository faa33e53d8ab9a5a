/*
 * Shows a paged list of textbook entries fetched from the server, and lets the user narrow it by
 * content code or by grade, lesson and category filters. Every server call is a Volley POST that
 * carries the username and password read from the local database when the view is created, so
 * onCreateView must run before any search. search_textbook is the single path into the list: it
 * fills the parallel ar_ arrays, installs a new list adapter, builds the page buttons, and on a
 * new search saves its filters so the shared page-button listener can request later pages with the
 * same filters. The filter dialog cascades: choosing a grade reloads the lessons, and choosing a
 * lesson reloads the categories, each time refilling the shared sp_ arrays that the spinner
 * adapters read their titles from.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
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
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextbooksListTab extends Fragment {

    /**
     * Opened in onCreateView only to read the stored user credentials.
     */
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();

    /**
     * Created once in onCreateView; every request in this class goes through this queue, including
     * list, page, filter and cascade requests.
     */
    private RequestQueue requestQueue;
    /**
     * Holds only the most recently built request; each search or filter load overwrites it just
     * before adding it to the queue.
     */
    private StringRequest request;
    /**
     * Put into every POST body. Both are read from columns 1 and 2 of the user cursor in
     * onCreateView, before the first search is sent.
     */
    private String username, password;
    private JSONObject jsonObject;
    /**
     * Built anew on each search_textbook call and dismissed by that call's response or error
     * listener.
     */
    ProgressDialog dialog_load;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private Dialog di, di_search_id, di_test_filter;
    private Typeface font_iransans;
    public Handler mHandler;
    /**
     * The "response_textbook" array from the latest list response.
     */
    private JSONArray jsonArray1;
    ListView listView;
    ArrayAdapter<String> adapter;
    ArrayList<String> items;

    /**
     * Parallel arrays with one slot per row of the latest successful search: index i in every
     * array describes the same row. The item click listener indexes ar_textbook_id and
     * ar_textbook_id_number by list position, so these must match the adapter on screen.
     */
    private String[] ar_textbook_id, ar_title, ar_lesson, ar_image, ar_subject, ar_type, ar_grade, ar_type_file, ar_textbook_id_number;


    /**
     * ln_counter holds one TextView per page, and each child's view id equals its index there,
     * which the page listener relies on.
     */
    private LinearLayout ln_paging, ln_count_test, ln_counter;
    private int page_num = 0;
    public boolean continue_or_stop;
    //sp id, value
    private String[] sp_id_grade;
    /**
     * Parallel id and title arrays for the three spinners: position p of a spinner maps to
     * sp_id_x[p], and the adapters draw titles from sp_value_x[p]. They are replaced whenever the
     * filter dialog loads or reloads a list, so a selected position is only meaningful against the
     * latest arrays.
     */
    private String[] sp_id_lesson;
    private String[] sp_id_category;
    private String[] sp_value_lesson;
    private String[] sp_value_grade;
    private String[] sp_value_category;
    /**
     * Content code, lesson, grade and category ids of the last new search (page "0"). They are
     * reused by the page buttons, and a filter that search did not use is null.
     */
    private String id_ls, id_gr, id_cat, id_tid;

    /**
     * Builds the request queue, reads the credentials, wires the list and the two search buttons,
     * then starts the first search. The credentials are read before that search because its
     * getParams puts them in the body.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_textbook_main, container, false);
        HttpStack httpStack = null;
        // On API 16 to 19 the queue uses a HurlStack over TLSSocketFactory; if that factory cannot
        // be built, a plain HurlStack is used instead so the queue is still created. Every other
        // version gets Volley's default stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                httpStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), httpStack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        mydb = new DbHelper(getActivity());
        // Columns 1 and 2 of the cursor are taken as username and password; the cursor is closed
        // right away since nothing else reads it.
        Cursor cr = mydb.query_user();
        username = cr.getString(1);
        password = cr.getString(2);
        cr.close();


        listView = (ListView) view.findViewById(R.id.list);
        ln_paging = (LinearLayout) view.findViewById(R.id.ln_paging);
        ln_counter = (LinearLayout) view.findViewById(R.id.ln_answer);
        // The tapped position indexes the ar_ arrays of the latest search, and both id values are
        // passed to TextbookDetails as extras.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), TextbookDetails.class);
                intent.putExtra("textbook_id", ar_textbook_id[position]);
                intent.putExtra("textbook_id_number", ar_textbook_id_number[position]);
                startActivity(intent);
            }
        });


        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        Button btn_search_id = (Button) view.findViewById(R.id.btn_search_id);
        Button btn_search_advance = (Button) view.findViewById(R.id.btn_search_advance);

        btn_search_id.setTypeface(font_iransans);
        btn_search_advance.setTypeface(font_iransans);

        btn_search_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_filter();
            }
        });

        btn_search_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_box_search_code();
            }
        });


        // A "cat_id" argument starts the list filtered by that category; with no arguments, or
        // arguments without that key, the first search is unfiltered. Both calls pass page "0", so
        // they also record the filters used for paging.
        if (getArguments() != null) {

            String cat_id = getArguments().getString("cat_id");
            if (cat_id != null) {
                search_textbook(null , null , null , cat_id , "0");
            } else {
                search_textbook(null , null , null , null , "0");
            }
        } else {
            search_textbook(null , null , null , null , "0");
        }

        return view;
    }

    /**
     * Posts one list request and shows a non-cancelable progress dialog until it ends. Null
     * filters are left out of the body. Page "0" marks a new search: its filters are saved for the
     * page buttons and its page bar is rebuilt. With no network, no request is sent and the
     * connection dialog opens instead.
     */
    public void search_textbook(final String tid , final String lesson_id , final String grade_id , final String category , final String page_number) {
        if (isNetworkAvailable()) {
            // Only a new search overwrites the saved filters; page requests from the listener pass
            // those same saved values back in, so paging leaves them unchanged.
            if (page_number.equals("0")) {
                id_tid = tid;
                id_ls = lesson_id;
                id_gr = grade_id;
                id_cat = category;
            }
            request = new StringRequest(Request.Method.POST, apiUrl.url_textbook_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_textbook");
                        int count = jsonArray1.length();
                        // The server marks an empty result with a first element whose textbook_id
                        // is "false" and whose "message" holds the text to show. An empty array
                        // makes getJSONObject(0) throw, which the catch below takes, and the list
                        // stays as it was.
                        JSONObject jo_check = jsonArray1.getJSONObject(0);
                        if (!jo_check.getString("textbook_id").equals("false")) {

                            // New arrays on every response, so rows from two different pages or
                            // searches are never mixed in one adapter.
                            ar_textbook_id = new String[count];
                            ar_title = new String[count];
                            ar_lesson = new String[count];
                            ar_subject = new String[count];
                            ar_grade = new String[count];
                            ar_type = new String[count];
                            ar_image = new String[count];
                            ar_type_file = new String[count];
                            ar_textbook_id_number = new String[count];

                            for (int i = 0; i < count; i++) {
                                JSONObject jo = jsonArray1.getJSONObject(i);
                                ar_textbook_id[i] = jo.getString("textbook_id");
                                ar_title[i] = jo.getString("title");
                                ar_lesson[i] = jo.getString("lesson");
                                ar_subject[i] = jo.getString("subject");
                                ar_grade[i] = jo.getString("grade");
                                ar_type[i] = jo.getString("type");
                                ar_image[i] = jo.getString("image");
                                ar_type_file[i] = jo.getString("type_file");
                                ar_textbook_id_number[i] = jo.getString("textbook_id_number");

                                // The adapter is created and set inside the loop with the arrays
                                // still being filled; the pass with i equal to count minus one
                                // installs the adapter that holds all count rows.
                                CustomListt items_list = new CustomListt(getActivity(), ar_textbook_id, ar_textbook_id_number, ar_title, ar_lesson, ar_grade, ar_subject, ar_type, ar_image, ar_type_file);
                                listView.setAdapter(items_list);

                            }

                            // The first element of "response_test_page" carries "pages", which is
                            // either a comma-separated string or "false" when there is nothing to
                            // page.
                            JSONArray jsonArray_tp = jsonObject.getJSONArray("response_test_page");
                            JSONObject jo_tp = jsonArray_tp.getJSONObject(0);
                            // A new search clears the old page bar first, even when the new result
                            // has no pages, so buttons from a previous search never remain on
                            // screen.
                            if (page_number.equals("0")) ln_counter.removeAllViews();
                            /* counter page */
                            if (!jo_tp.getString("pages").equals("false")) {
                                // Page buttons are built only when the bar is empty. A new
                                // search (page "0") empties it first; later pages of the same
                                // search keep it, and buttons are never added twice.
                                if (ln_counter.getChildCount() == 0) {
                                    ln_paging.setVisibility(View.VISIBLE);
                                    // One button per comma-separated part: for example "a,b,c"
                                    // gives three buttons with ids 0, 1, 2 and labels 1, 2, 3. The
                                    // first button starts highlighted as the current page.
                                    String[] data = jo_tp.getString("pages").split(",");
                                    for (int i = 0; i < data.length; i++) {
                                        TextView tv = new TextView(getActivity());
                                        int id = i;
                                        // The id is the child index in ln_counter; the page
                                        // listener turns it back into a page number by adding one.
                                        tv.setId(id);
                                        tv.setText("" + ++id);
                                        tv.setTextSize(14);
                                        tv.setWidth(80);
                                        tv.setHeight(80);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setPadding(7, 7, 7, 7);

                                        if (i == 0) {
                                            tv.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            tv.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {
                                            tv.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            tv.setTextColor(getResources().getColor(R.color.colorhead));
                                        }

                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                        );
                                        params.setMargins(10, 10, 10, 10);
                                        tv.setLayoutParams(params);
                                        tv.setOnClickListener(listener);


                                        ln_counter.addView(tv);
                                    }
                                    final HorizontalScrollView scrollView = (HorizontalScrollView) getActivity().findViewById(R.id.hz_scroll);
                                    // post runs the scroll after the new buttons have been laid
                                    // out, so fullScroll measures the full width of the bar.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Shows the server's own message for the "false" result.
                            Toast.makeText(getActivity(), jo_check.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Placed after the try so the progress dialog closes after any response,
                    // whether or not it parsed.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or server error the dialog closes and the list keeps its
                    // current rows.
                    dialog_load.dismiss();
                    Toast.makeText(getActivity() , "اتصال به سرور با مشکل مواجه شد." , Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("username", username);
                    data.put("password", password);
                    data.put("page_number", page_number);

                    if (tid != null) {
                        data.put("textbook_id", tid);
                    }

                    if (lesson_id != null) {
                        data.put("lesson_id", lesson_id);
                    }
                    if (grade_id != null) {
                        data.put("grade_id", grade_id);
                    }

                    if (category != null) {
                        data.put("category", category);
                    }

                    return data;
                }
            };
            // Volley delivers responses on the main thread, which is still running this method, so
            // dialog_load is set before either listener can read it.
            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button opens MainActivity; the queued list request is not cancelled by it.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }


    /**
     * True only when there is an active network that reports itself connected; a null active
     * network counts as offline. The manager and info are also kept in fields.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Non-cancelable dialog whose retry button restarts the host activity by finishing it and
     * starting its own intent again.
     */
    private void dialog_connection() {

        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_reload = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent_reload);
            }
        });
        di.setCancelable(false);
        di.show();

    }

    /**
     * Searches by content code: the trimmed input must be non-empty, and it then starts a new
     * search with the code as its only filter, which also resets the saved grade, lesson and
     * category to null.
     */
    private void dialog_box_search_code() {
        di_search_id = new Dialog(getActivity());
        di_search_id.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_search_id.setContentView(R.layout.dialog_search_id);
        final Button btn_search = (Button) di_search_id.findViewById(R.id.btn_search);
        final EditText txt_code = (EditText) di_search_id.findViewById(R.id.txt_code);
        txt_code.setHint("کد محتوا را وارد نمایید");

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = txt_code.getText().toString().trim();
                if (isNetworkAvailable()) {
                    if (code.length() > 0) {
                        di_search_id.dismiss();
                        search_textbook (code , null , null , null , "0");
                    }else {
                        Toast.makeText(getActivity() , "لطفا کد محتوا را وارد نمایید" , Toast.LENGTH_LONG).show();
                    }
                }else {
                    // Offline here shows a toast and keeps the dialog open, rather than opening
                    // the connection dialog.
                    Toast.makeText(getActivity() , "اتصال به سرور با مشکل مواجه شد." , Toast.LENGTH_LONG).show();
                }
            }
        });


        TextView tv_close = (TextView) di_search_id.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_search_id.dismiss();
            }
        });

        di_search_id.setCancelable(true);
        di_search_id.show();
    }

    /**
     * Opens the filter dialog, requests the initial lesson, grade and category lists, and wires
     * the cascade between the spinners. A grade choice reloads lessons for that grade, a lesson
     * choice reloads categories for that lesson and the current grade, and id "0" in either
     * spinner sends no request. The search button starts a new search from the three current
     * selections.
     */
    private void dialog_filter() {
        di_test_filter = new Dialog(getActivity());
        di_test_filter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_test_filter.setContentView(R.layout.dialog_search_textbook);

        final ProgressBar prg_load_lesson = (ProgressBar) di_test_filter.findViewById(R.id.pg_lesson);
        final ProgressBar prg_load_grade = (ProgressBar) di_test_filter.findViewById(R.id.pg_grade);
        final ProgressBar prg_load_category = (ProgressBar) di_test_filter.findViewById(R.id.pg_category);
        final Spinner sp_lesson = (Spinner) di_test_filter.findViewById(R.id.sp_lesson);
        final Spinner sp_category = (Spinner) di_test_filter.findViewById(R.id.sp_category);
        final Spinner sp_grade = (Spinner) di_test_filter.findViewById(R.id.sp_grade);
        final ProgressBar prg_load_test_data = (ProgressBar) di_test_filter.findViewById(R.id.prg_load_test_data);
        final TextView txt_title_search = (TextView) di_test_filter.findViewById(R.id.txt_title_search);
        prg_load_test_data.setVisibility(View.VISIBLE);

        // When offline, the listeners are still set and the dialog still shows, but no lists are
        // requested, so the spinners stay empty.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_textbook_load_data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Lessons and grades are filled without a marker check; only the category list
                    // is checked for the "false" marker, and when it has it the category spinner
                    // gets no adapter.
                    if (response != null) {
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            // The same response is parsed into two objects holding the same data;
                            // the second one is used only for the category part.
                            JSONObject jsonObject_category = new JSONObject(response);

                            JSONArray jsonArray_lesson = jsonObject.getJSONArray("response_lesson");
                            int count_lesson = jsonArray_lesson.length();

                            sp_id_lesson = new String[count_lesson];
                            sp_value_lesson = new String[count_lesson];


                            for (int i = 0; i < count_lesson; i++) {
                                JSONObject jo = jsonArray_lesson.getJSONObject(i);
                                sp_id_lesson[i] = jo.getString("id");
                                sp_value_lesson[i] = jo.getString("title");
                            }
                            ArrayAdapter<String> lesson_adapter = new Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson);
                            sp_lesson.setAdapter(lesson_adapter);
                            /* end lesson data */

                            JSONArray jsonArray_grade = jsonObject.getJSONArray("response_grade");
                            int count = jsonArray_grade.length();
                            sp_id_grade = new String[count];
                            sp_value_grade = new String[count];


                            for (int i = 0; i < count; i++) {
                                JSONObject jo = jsonArray_grade.getJSONObject(i);
                                sp_id_grade[i] = jo.getString("id");
                                sp_value_grade[i] = jo.getString("title");
                            }

                            ArrayAdapter<String> grade_adapter = new Sp_Grade_ar(getActivity(), R.layout.sp_search_test, sp_value_grade);
                            sp_grade.setAdapter(grade_adapter);
                            /* end grade data */


                            JSONArray jsonArray_category = jsonObject_category.getJSONArray("response_category");
                            JSONObject jo_check = jsonArray_category.getJSONObject(0);
                            if (!jo_check.getString("id").equals("false")) {
                                int count_category = jsonArray_category.length();
                                sp_id_category = new String[count_category];
                                sp_value_category = new String[count_category];


                                for (int i = 0; i < count_category; i++) {
                                    JSONObject jo = jsonArray_category.getJSONObject(i);
                                    sp_id_category[i] = jo.getString("id");
                                    sp_value_category[i] = jo.getString("title");
                                }

                                ArrayAdapter<String> cat_adapter = new Sp_Textbook_Category_ar(getActivity(), R.layout.sp_search_test, sp_value_category);
                                sp_category.setAdapter(cat_adapter);
                            } else {
                                Toast.makeText(getActivity(), " موردی پیدا نشد", Toast.LENGTH_LONG).show();
                            }
                            // title
                            txt_title_search.setText("حداقل یکی از موارد زیر را انتخاب نمایید");

                            prg_load_test_data.setVisibility(View.INVISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    prg_load_test_data.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity() , "اتصال به سرور با مشکل مواجه شد." , Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("username", username);
                    data.put("password", password);

                    return data;
                }
            };
            requestQueue.add(request);
        } else {
            dialog_connection();
        }

        // Runs when a grade is chosen, and also for the initial selection Android reports after
        // the grade adapter is set. Position i indexes sp_id_grade.
        sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String gid_search = sp_id_grade[i];
                // Id "0" is taken as no grade chosen: no request is sent and the lesson list stays
                // as it is.
                if (!gid_search.equals("0")) {
                    Integer.parseInt(gid_search);
                    /* bach lesson jadid */
                    if (isNetworkAvailable()) {
                        request = new StringRequest(Request.Method.POST, apiUrl.url_textbook_load_lesson, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject_grade = new JSONObject(response);
                                    JSONArray jsonArray_lesson = jsonObject_grade.getJSONArray("response_lesson");
                                    // A first element with id "false" means no lessons for this
                                    // grade; the lesson spinner then keeps its previous lessons
                                    // and ids.
                                    JSONObject jo_check = jsonArray_lesson.getJSONObject(0);
                                    if (!jo_check.getString("id").equals("false")) {
                                        int count = jsonArray_lesson.length();
                                        // Both lesson arrays are replaced together with the new
                                        // adapter, keeping spinner positions, ids and titles
                                        // aligned.
                                        sp_id_lesson = new String[count];
                                        sp_value_lesson = new String[count];


                                        for (int i = 0; i < count; i++) {

                                            JSONObject jo = jsonArray_lesson.getJSONObject(i);
                                            sp_id_lesson[i] = jo.getString("id");
                                            sp_value_lesson[i] = jo.getString("title");


                                        }
                                        ArrayAdapter<String> lesson_adapter = new Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson);
                                        sp_lesson.setAdapter(lesson_adapter);

                                    } else {
                                        Toast.makeText(getActivity(), "هیچ درسی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                prg_load_lesson.setVisibility(View.GONE);

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_lesson.setVisibility(View.GONE);
                                Toast.makeText(getActivity() , "اتصال به سرور با مشکل مواجه شد." , Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> data = new HashMap<String, String>();
                                data.put("username", username);
                                data.put("password", password);
                                data.put("grade_id", gid_search);
                                return data;
                            }
                        };
                        requestQueue.add(request);
                        // The lesson progress bar shows while the request is pending and is hidden
                        // by either listener.
                        prg_load_lesson.setVisibility(View.VISIBLE);
                    } else {
                        dialog_connection();
                    }
                    /* end lesson jadid */
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // A chosen lesson, unless its id is "0", loads the categories for that lesson together
        // with the grade currently selected in the grade spinner.
        sp_lesson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final String lid_search = sp_id_lesson[i];


                if (!lid_search.equals("0")) {
                    /* bach category jadid */
                    if (isNetworkAvailable()) {
                        request = new StringRequest(Request.Method.POST, apiUrl.url_textbook_load_category, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject_category = new JSONObject(response);
                                    JSONArray jsonArray_category = jsonObject_category.getJSONArray("response_category");
                                    JSONObject jo_check = jsonArray_category.getJSONObject(0);
                                    // As with lessons, a first element with id "false" means no
                                    // categories, and the category spinner keeps its previous
                                    // list.
                                    if (!jo_check.getString("id").equals("false")) {
                                        int count = jsonArray_category.length();
                                        sp_id_category = new String[count];
                                        sp_value_category = new String[count];


                                        for (int i = 0; i < count; i++) {

                                            JSONObject jo = jsonArray_category.getJSONObject(i);
                                            sp_id_category[i] = jo.getString("id");
                                            sp_value_category[i] = jo.getString("title");


                                        }
                                        ArrayAdapter<String> category_adapter = new Sp_Textbook_Category_ar(getActivity(), R.layout.sp_search_test, sp_value_category);
                                        sp_category.setAdapter(category_adapter);

                                    } else {
                                        Toast.makeText(getActivity(), "هیچ موضوعی پیدا نشد", Toast.LENGTH_LONG).show();
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                prg_load_category.setVisibility(View.GONE);

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_load_category.setVisibility(View.GONE);
                                Toast.makeText(getActivity() , "اتصال به سرور با مشکل مواجه شد." , Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> data = new HashMap<String, String>();
                                data.put("username", username);
                                data.put("password", password);
                                data.put("lesson_id", lid_search);
                                // The grade is read when the body is built rather than when the
                                // lesson was chosen, so a grade changed in between is the one
                                // sent.
                                data.put("grade_id", sp_id_grade[sp_grade.getSelectedItemPosition()]);
                                return data;
                            }
                        };
                        requestQueue.add(request);
                        prg_load_category.setVisibility(View.VISIBLE);
                    } else {
                        dialog_connection();
                    }
                    /* end category jadid */
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        final Button btn_search_advance = (Button) di_test_filter.findViewById(R.id.btn_search_advance);
        final ImageView img_dialog_close = (ImageView) di_test_filter.findViewById(R.id.img_di_close);

        img_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog without starting a search.
                di_test_filter.cancel();
            }
        });

        btn_search_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lesson and grade are read at their selected positions, so both spinners must
                // hold data. A category spinner with no adapter reports position -1, and the
                // category is then null and left out of the body. For example, grade position 2
                // with sp_id_grade[2] equal to "7" sends grade_id "7".
                id_ls = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                id_gr = sp_id_grade[sp_grade.getSelectedItemPosition()];
                id_cat = sp_category.getSelectedItemPosition() >= 0 ? sp_id_category[sp_category.getSelectedItemPosition()] : null;
                // A null code makes this a new search by filters only, and page "0" saves these
                // filters for paging.
                search_textbook (null , id_ls , id_gr , id_cat , "0");

                di_test_filter.cancel();
            }
        });
        di_test_filter.setCancelable(true);
        di_test_filter.show();
    }


    /**
     * Category spinner adapter: both the closed spinner and its dropdown go through getCustomView,
     * which inflates a new row and shows the title at that position.
     */
    public class Sp_Textbook_Category_ar extends ArrayAdapter<String> {
        public Sp_Textbook_Category_ar(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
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

            View row = getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView txt = (TextView) row.findViewById(R.id.tv_title_item);

            // The title comes from the fragment's sp_value_category field, which is the array this
            // adapter was built with until a lesson choice replaces it together with a new
            // adapter.
            txt.setText("" + sp_value_category[position]);

            return row;
        }

    }

    /**
     * Same row layout and behaviour for grades, with titles from sp_value_grade.
     */
    public class Sp_Grade_ar extends ArrayAdapter<String> {
        public Sp_Grade_ar(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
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

            View row = getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView txt = (TextView) row.findViewById(R.id.tv_title_item);

            txt.setText("" + sp_value_grade[position]);

            return row;
        }

    }

    /**
     * Same row layout and behaviour for lessons, with titles from sp_value_lesson; the grade
     * cascade replaces that field together with the adapter.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {
        public Sp_Lesson_ar(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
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

            View row = getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);

            TextView txt = (TextView) row.findViewById(R.id.tv_title_item);

            txt.setText("" + sp_value_lesson[position]);

            return row;
        }

    }

    /**
     * Shared click handler for every page button; it highlights the tapped button and requests its
     * page with the filters saved by the last new search.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id_nu = view.getId();

            // Every button is recolored on each tap, so only the tapped one stays highlighted,
            // whichever page was highlighted before.
            for (int i = 0; i < ln_counter.getChildCount(); i++) {
                TextView tv = (TextView) ln_counter.getChildAt(i);
                if (i == id_nu) {
                    tv.setBackgroundColor(Color.parseColor("#33CC99"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    tv.setBackgroundColor(Color.parseColor("#fcb017"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }

            // Filters that the last new search did not use are null. They are sent as "0", the
            // same id the grade and lesson spinners treat as "nothing chosen", so page requests
            // always carry all three filters.
            if (id_ls == null || id_ls.equals("")) {
                id_ls = "0";
            }
            if (id_gr == null || id_gr.equals("")) {
                id_gr = "0";
            }
            if (id_cat == null || id_cat.equals("")) {
                id_cat = "0";
            }
            // ++id_nu turns the child index into the page number, so the third button (id 2)
            // requests page "3". id_tid is null unless the last new search was by code, so code
            // results page with the same code.
            search_textbook (id_tid , id_ls , id_gr , id_cat , String.valueOf(++id_nu));
        }
    };


    /**
     * Adapter for textbook rows. It keeps the nine parallel arrays it is given, and its row count
     * comes from ar_title, the array passed to the superclass.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;

        private String[] ar_textbook_id,ar_textbook_id_number, ar_title, ar_lesson, ar_image, ar_subject, ar_type, ar_grade, ar_type_file;


        public CustomListt(Activity context, String[] ar_textbook_id, String[] ar_textbook_id_number,String[] ar_title, String[] ar_lesson, String[] ar_grade, String[] ar_subject, String[] ar_type, String[] ar_image, String[] ar_type_file) {
            super(context, R.layout.list_textbook, ar_title);
            this.context = context;
            this.ar_textbook_id = ar_textbook_id;
            this.ar_textbook_id_number = ar_textbook_id_number;
            this.ar_title = ar_title;
            this.ar_grade = ar_grade;
            this.ar_subject = ar_subject;
            this.ar_type = ar_type;
            this.ar_image = ar_image;
            this.ar_lesson = ar_lesson;
            this.ar_type_file = ar_type_file;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.list_textbook, null, true);
            final TextView text_id = (TextView) rowView.findViewById(R.id.tv_textbook_id);
            TextView text_title = (TextView) rowView.findViewById(R.id.tv_title);
            TextView text_grade = (TextView) rowView.findViewById(R.id.tv_grade);
            TextView text_subject = (TextView) rowView.findViewById(R.id.tv_subject);
            TextView text_type = (TextView) rowView.findViewById(R.id.tv_type);
            TextView text_lesson = (TextView) rowView.findViewById(R.id.tv_lesson);
            ImageView img_textbook = (ImageView) rowView.findViewById(R.id.img_textbook);


            LinearLayout ln_grade = (LinearLayout) rowView.findViewById(R.id.ln_grade);
            LinearLayout ln_subject = (LinearLayout) rowView.findViewById(R.id.ln_subject);


            // A type_file of "pdf" puts the PDF icon beside the id number; every other value gets
            // the video icon.
            if (ar_type_file[position].equals("pdf")) {
                text_id.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pdf_txb, 0, 0, 0);
            }else {
                text_id.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_txb, 0, 0, 0);
            }
            text_id.setText(ar_textbook_id_number[position]);
            text_title.setText(ar_title[position]);
            text_grade.setText("پایه: " + ar_grade[position]);
            text_type.setText("نوع محتوا: " + ar_type[position]);
            text_lesson.setText(ar_lesson[position]);

            // A fixed placeholder text in the subject hides that field's row; any other value
            // shows the row with the subject filled in.
            if (ar_subject[position].equals("ثبت نشده")) {
                ln_subject.setVisibility(View.GONE);
            } else {
                ln_subject.setVisibility(View.VISIBLE);
                text_subject.setText("موضوع: " + ar_subject[position]);
            }


            // The grade row follows the same placeholder rule as the subject.
            if (ar_grade[position].equals("ثبت نشده")) {
                ln_grade.setVisibility(View.GONE);
            } else {
                ln_grade.setVisibility(View.VISIBLE);
                text_grade.setText("پایه: " + ar_grade[position]);
            }

            // Picasso loads the image URL into the row, scaled to fill the view and cropped around
            // the centre; a failed load shows the templ_pdf drawable instead.
            Picasso.with(getActivity()).load(ar_image[position])
                    .error(R.drawable.templ_pdf)
                    .fit().centerCrop()
                    .into(img_textbook);
            return rowView;

        }
    }

}
