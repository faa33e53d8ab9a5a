/*
 * Lists the user's custom exams, fetched page by page from a server with Volley POST requests, and
 * opens a dialog with every attempt of a test taken more than once. onCreateView builds the
 * request queue, reads the stored credentials through DbHelper and loads page "0". Each response
 * fills shared parallel arrays, binds them to a CustomListt adapter and builds the page buttons
 * once; tapping a button reloads with that page's number. Tapping a row opens ResultExam directly
 * for a single attempt, or calls dialog_show_all_test, which fills CustomListAllExam from a second
 * endpoint. A missing network or a failed request leads to dialog_connection, whose retry button
 * restarts the host activity.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
 * Screen state is set up in onCreateView and then changed only by Volley callbacks and click
 * listeners, all of which run on the main thread.
 */
public class MyExamTab2 extends Fragment{
    DbHelper mydb;
    private String username;
    private String password;
    /**
     * Retry dialog built by dialog_connection; a new one is created each time it is needed.
     */
    private  Dialog di;
    private  Dialog di_show_all_test;
    /**
     * Placeholder rows for the empty adapters. dialog_show_all_test reassigns both fields, so
     * after that they point at the dialog's list rather than the main one.
     */
    ArrayList<String> items;
    ArrayAdapter adapter;
    private ProgressDialog pDialog;
    ProgressDialog dialog_load;
    private LinearLayout ln_count_test;
    private LinearLayout ln_paging;
    private LinearLayout ln_counter;
    ListView listView ;
    /**
     * Parallel arrays for the current page, indexed by list position. The row click handler reads
     * exam_ids, test_ids and number_exams at the tapped position, so all six must stay the same
     * length. Being static, they are shared by every instance of this fragment.
     */
    private static String[]  exam_ids;
    private static String[] lessons;
    private static String[] test_names;
    private static String[] test_ids;
    private static String[] date_exams;
    private static String[] number_exams;
    /**
     * Parallel arrays for the attempt dialog, filled by dialog_show_all_test and read by its row
     * click handler and CustomListAllExam.
     */
    private static String[] all_exam_ids;
    private static String[] all_test_ids;
    private static String[] all_time_answer;
    private static String[] all_result_p;
    private static String[] all_result_n;
    private static String[] all_date_exam;
    /**
     * One queue per view creation, used by both load_exam_custom and dialog_show_all_test.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private JSONObject jsonObject2;
    private JSONArray jsonArray2;
    private int page_num=0;
    ApiUrl apiUrl = new ApiUrl();
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;

    /**
     * Returns the inflated list layout. Before it returns it has already sent the request for the
     * first page, so the loading dialog may be showing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view=inflater.inflate(R.layout.listmyexam_main,container,false);
        // Below API 16 and above 19 the default Volley stack is used.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        else if (android.os.Build.VERSION.SDK_INT <= 19){
            // API 16-19 use a custom TLS socket factory
            HttpStack stack = null;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // If the TLS factory cannot be created, a plain HurlStack is used, so requestQueue
                // is set on every branch.
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), stack);
        }
        else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        listView=(ListView) view.findViewById(R.id.list);
        items = new ArrayList<String>();
        // Shows an empty list until the first response replaces the adapter with CustomListt.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.listmyexam,R.id.date_msg, items);
        listView.setAdapter(adapter);
        ln_count_test=(LinearLayout) view.findViewById(R.id.ln_count);
        ln_paging=(LinearLayout) view.findViewById(R.id.ln_paging);
        ln_counter=(LinearLayout) view.findViewById(R.id.ln_answer);
        dialog_load=new ProgressDialog(getActivity());
        // The text reads "loading".
        dialog_load.setMessage("در حال بارگذاری");
        // The user cannot dismiss this dialog with back or an outside tap. Only the Volley
        // listeners or the negative button close it.
        dialog_load.setCancelable(false);
        // The negative button, labelled "back", starts MainActivity. This is the only user exit
        // while a load is pending.
        dialog_load.setButton(Dialog.BUTTON_NEGATIVE,"بازگشت", new DialogInterface.OnClickListener()  {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gotoMain = new Intent(getActivity(), MainActivity.class);
                startActivity(gotoMain);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A test taken once (count_doexam "1") opens its result directly using the exam id
                // at that position. Any other count opens the attempt dialog for the test id
                // instead. This relies on the arrays from the latest response matching the rows on
                // screen.
                if(number_exams[position].equals("1")){
                    final String exam_id = exam_ids[position];
                    Intent intent=new Intent(getActivity(),ResultExam.class);
                    intent.putExtra("exam_id",exam_id);
                    intent.putExtra("test_type","custom");
                    startActivity(intent);
                }
                else {
                    final String test_id = test_ids[position];
                    dialog_show_all_test(test_id);
                }
            }
        });
        mydb = new DbHelper(getActivity());
        // Columns 1 and 2 of the cursor returned by query_user become the username and password
        // that both getParams overrides send with every request.
        Cursor res = mydb.query_user();
        username = res.getString(1);
        password = res.getString(2);
        res.close();
        // The first load sends page "0". Page buttons send 1-based numbers, as traced in listener.
        load_exam_custom("0");
        return view;
    }

    /**
     * Sends one POST for the given page and shows dialog_load. The response listener fills the
     * arrays, rebinds the list and builds the paging strip. The error listener, or a missing
     * network, shows the retry dialog instead.
     */
    public void load_exam_custom(final String page_number){
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_myexam, new Response.Listener<String>() {
                public void onResponse(String response) {
                    // If the fragment is detached before the response arrives, the callback
                    // returns before anything touches the views. dialog_load is then not
                    // dismissed.
                    if (getActivity() == null) return;
                    try {
                        jsonObject2 = new JSONObject(response);
                        jsonArray2 = jsonObject2.getJSONArray("response_user_test");
                        int counts = jsonArray2.length();
                        // The server signals "no exams" with a first element whose id is the
                        // string "false". An empty array makes getJSONObject(0) throw
                        // JSONException, which is caught below.
                        if (!jsonArray2.getJSONObject(0).getString("id").equals("false")) {

                            exam_ids = new String[counts];
                            test_ids = new String[counts];
                            test_names = new String[counts];
                            lessons = new String[counts];
                            date_exams = new String[counts];
                            number_exams = new String[counts];
                            // Each pass binds a new CustomListt over the same preallocated arrays.
                            // The last one, set after all counts rows are filled, is what the list
                            // shows.
                            for (int i = 0; i < counts; i++) {
                                JSONObject item = jsonArray2.getJSONObject(i);
                                exam_ids[i] = item.getString("id");
                                test_ids[i] = item.getString("test_id");
                                test_names[i] = item.getString("test_name");
                                lessons[i] = item.getString("lesson");
                                date_exams[i] = item.getString("date_exam");
                                number_exams[i] = item.getString("count_doexam");

                                CustomListt customListt = new CustomListt(getActivity(), exam_ids,test_ids, test_names, lessons, date_exams,number_exams);
                                listView.setAdapter(customListt);
                            }
                            JSONArray jsonArray2_page = jsonObject2.getJSONArray("response_test_page");
                            JSONObject jsonObject2_page = jsonArray2_page.getJSONObject(0);
                            // A "pages" value of "false" hides the paging strip. Any other value
                            // is split on commas, and only the number of parts matters: "1,2,3"
                            // gives three buttons labelled 1 to 3.
                            if(!jsonObject2_page.getString("pages").equals("false")) {
                                // Page buttons are built only once
                                if(ln_counter.getChildCount()==0) {
                                    ln_paging.setVisibility(View.VISIBLE);
                                    String[] pages = jsonObject2_page.getString("pages").split(",");
                                    for (int i = 0; i < pages.length; i++) {
                                        TextView tv = new TextView(getActivity());
                                        // The 0-based view id doubles as the button's index in
                                        // ln_counter, which listener depends on.
                                        tv.setId(i);
                                        int j = i+1;
                                        tv.setText(j + "");
                                        tv.setTextSize(14);
                                        tv.setWidth(80);
                                        tv.setHeight(80);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setPadding(7, 7, 7, 7);
                                        // The first button starts highlighted in green, and the
                                        // others are orange.
                                        if(i==0) {
                                            tv.setBackgroundColor(Color.parseColor("#33CC99"));
                                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                        else {
                                            tv.setBackgroundColor(Color.parseColor("#fcb017"));
                                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(10, 10, 10, 10);
                                        tv.setLayoutParams(params);
                                        tv.setOnClickListener(listener);
                                        ln_counter.addView(tv);
                                    }
                                    // Posting the scroll defers it until after the new buttons are
                                    // laid out, so fullScroll sees their full width.
                                    getActivity().findViewById(R.id.hz_scroll).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((HorizontalScrollView) getActivity().findViewById(R.id.hz_scroll)).fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            }
                            else {
                                ln_paging.setVisibility(View.GONE);
                            }
                        } else {
                            ln_count_test.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after both success and a JSONException, so the loader closes whenever
                    // parsing fails.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                // Sent as form fields of the POST body. page_number is the string handed to
                // load_exam_custom.
                protected Map<String, String> getParams() {
                    Map<String, String> params_simel_exam = new HashMap<String, String>();
                    params_simel_exam.put("username", username);
                    params_simel_exam.put("password", password);
                    params_simel_exam.put("test_type", "custom");
                    params_simel_exam.put("page_number", page_number);
                    return params_simel_exam;
                }
            };
            requestQueue.add(request);
            // The show call runs before any response, because Volley delivers its listeners later
            // on the main thread.
            dialog_load.show();
        }
        else {
            dialog_connection();
        }
    }
    /**
     * Shows a retry dialog that cannot be cancelled. Its button finishes the host activity and
     * starts it again with the same intent, which rebuilds this fragment and reloads page "0".
     */
    private void dialog_connection() {
        if (getActivity() == null) return;
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button dialog_btn = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        dialog_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =  getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }
    /**
     * Returns true only when an active network exists and reports itself connected.
     * getActiveNetworkInfo returns null when there is no network.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Handles taps on the page buttons. It recolours every child so that only the one whose index
     * equals the tapped view's id is green, then loads the 1-based page. For example, tapping the
     * third button (id 2) highlights it and sends page_number "3".
     */
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            for (int i = 0 ; i< ln_counter.getChildCount();i++){
                TextView view = (TextView) ln_counter.getChildAt(i);
                if(i==id){
                    view.setBackgroundColor(Color.parseColor("#33CC99"));
                    view.setTextColor(Color.parseColor("#FFFFFF"));
                }
                else {
                    view.setBackgroundColor(Color.parseColor("#fcb017"));
                    view.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            id++;
            load_exam_custom(id+"");
        }
    };

    /**
     * Builds and shows a cancellable dialog listing every attempt of one test. The list starts
     * empty, with a loading box, and is filled when the details request answers.
     */
    private void dialog_show_all_test(final String test_id){
        di_show_all_test = new Dialog(getActivity());
        di_show_all_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_show_all_test.setContentView(R.layout.dialog_listexam_all);
        ListView ListAll=(ListView) di_show_all_test.findViewById(R.id.list);
        final LinearLayout lnl_box_load=(LinearLayout) di_show_all_test.findViewById(R.id.lnl_box_load);
        // setLayoutDirection exists only from API 17, so older devices keep the default direction.
        if (android.os.Build.VERSION.SDK_INT >= 17)
        {
            di_show_all_test.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        }
        items = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.listmyexam,R.id.date_msg, items);
        ListAll.setAdapter(adapter);

        ListAll.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Uses the arrays filled by this dialog's latest response, so positions line
                    // up with CustomListAllExam's rows.
                    String exam_id = all_exam_ids[position];
                    Intent intent=new Intent(getActivity(),ResultExam.class);
                    intent.putExtra("exam_id",exam_id);
                    intent.putExtra("test_type","custom");
                    startActivity(intent);
            }
        });

        if(isNetworkAvailable()){
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_myexam_details, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject3 = new JSONObject(response);
                        JSONArray jsonArray3 = jsonObject3.getJSONArray("response_test_all");
                        int count_all_test = jsonArray3.length();

                        // The same "false" id marker as the main list means no attempts. In that
                        // case a toast saying nothing was found is shown, and the loading box
                        // stays visible.
                        if (!jsonArray3.getJSONObject(0).getString("id").equals("false")) {

                            // Hide the loading box
                            lnl_box_load.getLayoutParams().height = 0;

                            all_exam_ids = new String[count_all_test];
                            all_test_ids = new String[count_all_test];
                            all_time_answer = new String[count_all_test];
                            all_result_p = new String[count_all_test];
                            all_result_n = new String[count_all_test];
                            all_date_exam = new String[count_all_test];
                            for (int i = 0; i < count_all_test; i++) {
                                JSONObject item = jsonArray3.getJSONObject(i);
                                all_exam_ids[i] = item.getString("id");
                                all_test_ids[i] = item.getString("test_id");
                                all_time_answer[i] = item.getString("time_answer");
                                all_result_p[i] = item.getString("result_p");
                                all_result_n[i] = item.getString("result_n");
                                all_date_exam[i] = item.getString("date_exam");
                                // As in load_exam_custom, a new adapter is bound on each pass, and
                                // the last one covers all rows.
                                CustomListAllExam customListAll = new CustomListAllExam(getActivity(), all_exam_ids, all_test_ids, all_time_answer, all_result_p, all_result_n,all_date_exam);
                                ListAll.setAdapter(customListAll);
                            }
                        } else {
                            Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a request error the attempt dialog is closed before the retry dialog is
                    // shown.
                    di_show_all_test.dismiss();
                    dialog_connection();
                }
            }) {
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("test_id", test_id);
                    params.put("test_type", "custom");
                    return params;
                }
            };
            // The request is queued before the dialog is shown. Its listener runs only afterwards,
            // when the response is delivered on the main thread.
            requestQueue.add(request);
        }  else {
            dialog_connection();
        }
        ImageView img_di_close = (ImageView) di_show_all_test.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_show_all_test.cancel();
            }
        });
        // Unlike dialog_load, this dialog closes on back or an outside tap, as well as through the
        // close image.
        di_show_all_test.setCancelable(true);
        di_show_all_test.show();
    }
    /**
     * Row adapter for the attempt dialog. It reuses the listmyexam layout but puts attempt data
     * into fields named for exam data.
     */
    class CustomListAllExam extends ArrayAdapter<String>
    {
        private Activity context;
        private String[] arr_all_exam_ids;
        private String[] arr_all_test_ids;
        private String[] arr_all_time_answer;
        private String[] arr_all_result_p;
        private String[] arr_all_result_n;
        private String[] arr_all_date_exam;

        public CustomListAllExam(Activity context, String[] arr_all_exam_ids,String[] arr_all_test_ids,String[] arr_all_time_answer,String[] arr_all_result_p,String[] arr_all_result_n,String[] arr_all_date_exam)

        {
            // The item count comes from arr_all_exam_ids, so each of the other five arrays must be
            // at least that long, or getView throws.
            super(context, R.layout.listmyexam, arr_all_exam_ids);
            this.context=context;
            this.arr_all_exam_ids=arr_all_exam_ids;
            this.arr_all_test_ids=arr_all_test_ids;
            this.arr_all_time_answer=arr_all_time_answer;
            this.arr_all_result_p=arr_all_result_p;
            this.arr_all_result_n=arr_all_result_n;
            this.arr_all_date_exam=arr_all_date_exam;
        }
        /**
         * Inflates a new row on every call rather than reusing the recycled view. counter shows
         * position+1, so the first row reads "1".
         */
        public View getView(int position, View view, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            View co_view =inflater.inflate(R.layout.listmyexam, null, true);
            TextView test_id=(TextView) co_view.findViewById(R.id.test_id);
            TextView test_name=(TextView) co_view.findViewById(R.id.test_name);
            TextView lesson=(TextView) co_view.findViewById(R.id.lesson);
            TextView date_e=(TextView) co_view.findViewById(R.id.date_exam);
            TextView number_exam=(TextView) co_view.findViewById(R.id.number_exam);
            TextView counter=(TextView) co_view.findViewById(R.id.counter);
            counter.setText(""+(position+1));
            // Labels read: participation date, result without negative marking, result with
            // negative marking, and answering time.
            test_name.setText("تاریخ شرکت : "+arr_all_date_exam[position]);
            test_id.setText("نتیجه بدون نمره منفی : "+arr_all_result_p[position]);
            lesson.setText("نتیجه با نمره منفی : "+arr_all_result_n[position]);
            date_e.setText("زمان پاسخ دهی : "+ arr_all_time_answer[position]);
            // INVISIBLE keeps the hidden field's space, so rows line up with the main list's
            // layout.
            number_exam.setVisibility(View.INVISIBLE);
            return co_view;
        }

    }
    /**
     * Row adapter for the main exam list. It shows one test per row with its code, name, lesson,
     * date and attempt count.
     */
    class CustomListt extends ArrayAdapter<String>
    {
        private Activity context;
        private String[] arr_exam_ids;
        private String[] arr_test_ids;
        private String[] arr_test_names;
        private String[] arr_lessons;
        private String[] arr_date_exams;
        private String[] arr_number_exams;

        public CustomListt(Activity context, String[] arr_exam_ids,String[] arr_test_ids,String[] arr_test_names,String[] arr_lessons, String[] arr_date_exams,String[] arr_number_exams)
        {
            // The item count is the length of arr_exam_ids, which load_exam_custom sizes to match
            // the other five arrays.
            super(context, R.layout.listmyexam, arr_exam_ids);
            this.context=context;
            this.arr_exam_ids=arr_exam_ids;
            this.arr_test_ids=arr_test_ids;
            this.arr_test_names=arr_test_names;
            this.arr_lessons=arr_lessons;
            this.arr_date_exams=arr_date_exams;
            this.arr_number_exams=arr_number_exams;
        }
        /**
         * Builds a new row view on every call. The labels read exercise code, exercise name and
         * times taken, and the lesson and date are shown without labels.
         */
        public View getView(int position, View view, ViewGroup parent)
        {
                LayoutInflater inflater = context.getLayoutInflater();
                View co_view =inflater.inflate(R.layout.listmyexam, null, true);
                TextView test_id=(TextView) co_view.findViewById(R.id.test_id);
                TextView test_name=(TextView) co_view.findViewById(R.id.test_name);
                TextView lesson=(TextView) co_view.findViewById(R.id.lesson);
                TextView date_e=(TextView) co_view.findViewById(R.id.date_exam);
                TextView number_exam=(TextView) co_view.findViewById(R.id.number_exam);
                TextView counter=(TextView) co_view.findViewById(R.id.counter);
                counter.setText(""+(position+1));
                test_id.setText("کد تمرین : "+arr_test_ids[position]);
                test_name.setText("نام تمرین : "+arr_test_names[position]);
                lesson.setText(arr_lessons[position]);
                date_e.setText(arr_date_exams[position]);
                number_exam.setText("دفعات شرکت : "+arr_number_exams[position]);
            return co_view;
        }

    }
}
