/*
 * Shows the signed-in user's exam history, fetched from a server one page at a time, and lets the
 * user drill into single results or into every attempt at one test. When the view is created it
 * builds one Volley queue, reads the stored username and password from the local database, and
 * requests the first page. Each response fills six static parallel arrays that back a CustomListt
 * adapter. The first response that carries paging data also builds numbered page buttons, and
 * these share one click listener that reloads the list with the chosen page. A row click either
 * opens ResultExamFull or opens a dialog that fetches all attempts into CustomListAllExam. Network
 * failures show a retry dialog that restarts the host activity.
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

public class MyExamTab3 extends Fragment {
    ListView listView;
    /**
     * Starts as an empty placeholder adapter; the list switches to a CustomListt once a response
     * arrives.
     */
    ArrayAdapter adapter;
    /**
     * Both onCreateView and dialog_show_all_test reassign this and the adapter field, so each
     * holds only the most recently built placeholder.
     */
    ArrayList<String> items;
    /**
     * Holds the last parsed main-list response; a new call to load_exam_full overwrites it.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    DbHelper mydb;
    /**
     * Created once in onCreateView and shared by the main-list and attempts requests, so neither
     * request may be sent before the view is created.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private Dialog di,di_show_all_test;
    /**
     * Read from the database in onCreateView and sent as POST parameters with every request.
     */
    private String username, password;
    private ProgressDialog pDialog;

    /**
     * Non-cancelable loading dialog; it is shown after each main-list request is queued and
     * dismissed by the success or error callback.
     */
    ProgressDialog dialog_load;
    /**
     * ln_count_test appears when the server reports no exams; ln_paging wraps ln_counter, which
     * holds the generated page buttons.
     */
    private LinearLayout ln_count_test,ln_paging,ln_counter;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    ApiUrl apiUrl = new ApiUrl();
    /**
     * Parallel arrays indexed by list position: entry i of every array describes row i. They are
     * static, so all instances of the fragment share them and they outlive view recreation. The
     * row click handler relies on them matching the adapter currently shown.
     */
    private static String[] exam_ids, test_ids, test_names, test_type, date_exams, number_exams;
    /**
     * Parallel arrays for the attempts dialog, indexed by that dialog's row position and replaced
     * on each dialog fetch.
     */
    private static String[] all_exam_ids, all_test_ids, all_time_answer, all_result_p, all_result_n, all_date_exam;
    private int page_num = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listmyexam_main, container, false);

        // On API 16 through 19 the queue is built on a HurlStack with TLSSocketFactory. If
        // creating the factory throws either checked exception, the code falls back to a default
        // HurlStack so the queue always exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack httpStack;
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
        }
        else
        {
            // All other API levels use Volley's default network stack.
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        listView = (ListView) view.findViewById(R.id.list);
        items = new ArrayList<>();
        // Temporary adapter bound to the date_msg text view until data arrives.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.listmyexam, R.id.date_msg, items);
        listView.setAdapter(adapter);
        ln_count_test=(LinearLayout)view.findViewById(R.id.ln_count);
        ln_paging = (LinearLayout)view.findViewById(R.id.ln_paging);
        ln_counter=(LinearLayout)view.findViewById(R.id.ln_answer);
        dialog_load = new ProgressDialog(getActivity());
        dialog_load.setMessage("در حال بارگذاری");
        dialog_load.setCancelable(false);
        // The dialog cannot be dismissed with back, so this button is the user's way out while a
        // request is pending; it starts MainActivity.
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getActivity(), MainActivity.class);
                startActivity(i);
            }
        });

        // Position i indexes the static arrays from the latest main-list response. A count of "1"
        // means a single attempt, so that exam's result opens directly; any other value opens the
        // attempts dialog by test id. For example, if number_exams[2] is "3", the call is
        // dialog_show_all_test(test_ids[2]).
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(number_exams[i].equals("1")){
                    String exam_id = exam_ids[i];
                    Intent intent = new Intent(getActivity(), ResultExamFull.class);
                    intent.putExtra("exam_id", exam_id);
                    startActivity(intent);
                }else{
                    dialog_show_all_test(test_ids[i]);
                }
            }
        }
        );
        mydb = new DbHelper(getActivity());
        // Columns 1 and 2 of the user cursor are taken as username and password, and the cursor is
        // closed once both strings are read.
        Cursor res = mydb.query_user();
        username = res.getString(1);
        password = res.getString(2);
        res.close();
        // The initial load sends page "0"; the page buttons later send "1", "2" and so on.
        load_exam_full("0");
        return view;
    }
    /**
     * Sends a POST with the credentials and page_number. On success it replaces the static arrays
     * and list adapter, and on the first paged response it builds the page buttons. Without a
     * connection it shows only the retry dialog and sends nothing.
     */
    public void load_exam_full(final String page_number){
        if(isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The response can arrive after the fragment has detached; with no activity
                    // the UI is not touched.
                    if (getActivity() == null) return;
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_user_test");
                        int count = jsonArray1.length();
                        // A first element whose id is the string "false" means no exams: the
                        // empty-state box is shown and the arrays and list keep their old
                        // contents. An empty array makes getJSONObject(0) throw, which lands in
                        // the catch below.
                        if(jsonArray1.getJSONObject(0).getString("id").equals("false")){
                            ln_count_test.setVisibility(View.VISIBLE);
                        }else{
                            // Each array is sized to this response's row count, so rows from a
                            // previous page do not carry over.
                            exam_ids = new String[count];
                            test_ids = new String[count];
                            test_names = new String[count];
                            test_type = new String[count];
                            date_exams = new String[count];
                            number_exams = new String[count];
                            for (int b = 0; b < count; b++) {
                                JSONObject json = jsonArray1.getJSONObject(b);
                                exam_ids[b] = json.getString("id");
                                test_ids[b] = json.getString("test_id");
                                test_names[b] = json.getString("test_name");
                                test_type[b] = json.getString("test_type");
                                date_exams[b] = json.getString("date_exam");
                                number_exams[b] = json.getString("count_doexam");
                                // The adapter holds references to the same arrays, so the one set
                                // on the final pass shows all count rows with every field filled.
                                CustomListt customListt = new CustomListt(getActivity(),exam_ids,test_ids,test_names, test_type, date_exams, number_exams);
                                listView.setAdapter(customListt);
                            }
                            // Paging data comes from the first element of response_test_page.
                            // "pages" is either "false" or a comma-separated list, and only the
                            // number of entries is used. For example, "4,5,6" yields buttons
                            // labelled 1, 2 and 3.
                            JSONObject json_paging = jsonObject.getJSONArray("response_test_page").getJSONObject(0);
                            if(!json_paging.getString("pages").equals("false")){
                                // Buttons are built only while ln_counter is empty, so later page
                                // loads keep the existing buttons and the highlight set by the
                                // listener.
                                if(ln_counter.getChildCount() == 0){
                                    ln_paging.setVisibility(View.VISIBLE);
                                    String[] number_page = json_paging.getString("pages").split(",");

                                    for (int i = 0; i < number_page.length; i++) {
                                        TextView tv = new TextView(getActivity());
                                        // The view id equals the button's zero-based index. The
                                        // shared listener uses it both to match the child to
                                        // highlight and to derive the page number id+1.
                                        tv.setId(i);
                                        tv.setText("" + (i + 1));
                                        tv.setTextSize(14);
                                        tv.setWidth(80);
                                        tv.setHeight(80);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setPadding(7, 7, 7, 7);
                                        // The first button starts highlighted in the same colour
                                        // the listener uses for the selected page.
                                        if (i == 0) {
                                            tv.setBackgroundColor(Color.parseColor("#33CC99"));
                                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                                        } else {
                                            tv.setBackgroundColor(Color.parseColor("#fcb017"));
                                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(10, 10, 10, 10);
                                        tv.setLayoutParams(params);
                                        tv.setOnClickListener(listener);
                                        ln_counter.addView(tv);
                                    }
                                    // Posted so the scroll runs after the new buttons are laid
                                    // out, letting fullScroll reach the true right edge of the
                                    // horizontal scroll view.
                                    getActivity().findViewById(R.id.hz_scroll).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((HorizontalScrollView) getActivity().findViewById(R.id.hz_scroll)).fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            }else{
                                ln_paging.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; the loader is still dismissed just below,
                        // so the screen is not left blocked.
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The loader is dismissed before the retry dialog appears so the two do not
                    // overlap.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String , String> loginmap = new HashMap<String , String>();
                    loginmap.put("username",username);
                    loginmap.put("password",password);
                    loginmap.put("page_number",page_number);
                    return loginmap;
                }
            };
            requestQueue.add(request);
            // Volley delivers callbacks on the main thread after this method returns, so show()
            // always runs before any dismiss().
            dialog_load.show();
        }else{
            dialog_connection();
        }
    }
    /**
     * Does nothing when the fragment is detached. The retry button finishes the host activity and
     * relaunches it with its own intent, which rebuilds this fragment and reloads page "0".
     */
    private void dialog_connection(){
        if (getActivity() == null) return;
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_redo_error = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_redo_error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }
    /**
     * Stores the manager and active network in fields. The result is true only when an active
     * network exists and reports connected; no active network gives false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Opens a right-to-left dialog (on API 17+) that lists every attempt at test_id. It fetches
     * the attempts with the same credentials, and tapping a row opens that attempt's result. If
     * the fetch fails, the dialog is cancelled and the retry dialog is shown instead.
     */
    private void dialog_show_all_test(final String test_id){
        di_show_all_test = new Dialog(getActivity());
        di_show_all_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_show_all_test.setContentView(R.layout.dialog_listexam_all);
        final ListView ListAll = (ListView) di_show_all_test.findViewById(R.id.list);
        final LinearLayout lnl_box_load = (LinearLayout) di_show_all_test.findViewById(R.id.lnl_box_load);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            di_show_all_test.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // A fresh placeholder adapter for the dialog's list; the main list keeps the adapter
        // already set on it.
        items = new ArrayList<>();
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.listmyexam, R.id.date_msg, items);
        ListAll.setAdapter(adapter);
        ListAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the static attempt arrays filled by this dialog's latest response, so
                // position i maps to that attempt's exam id.
                String exam_id = all_exam_ids[i];
                Intent intent = new Intent(getActivity(), ResultExamFull.class);
                intent.putExtra("exam_id", exam_id);
                startActivity(intent);
            }
        }
        );

        if(isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_list_details, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // An id of "false" on the first element shows a toast and leaves the loading
                    // box visible. Otherwise the loading box is collapsed to zero height and the
                    // attempt arrays are filled. An empty array throws and is only logged.
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response_test_all");
                        int count = jsonArray.length();
                        if(jsonArray.getJSONObject(0).getString("id").equals("false")){
                            Toast.makeText(getActivity(),"هیچ موردی پیدا نشد",Toast.LENGTH_LONG).show();
                        }else{
                            ((LinearLayout.LayoutParams) lnl_box_load.getLayoutParams()).height = 0;
                            // Sized to this response, replacing any attempts from a previously
                            // opened dialog.
                            all_exam_ids = new String[count];
                            all_test_ids = new String[count];
                            all_time_answer = new String[count];
                            all_result_p = new String[count];
                            all_result_n = new String[count];
                            all_date_exam = new String[count];
                            for (int b = 0; b < count; b++) {
                                JSONObject json = jsonArray.getJSONObject(b);
                                all_exam_ids[b] = json.getString("id");
                                all_test_ids[b] = json.getString("test_id");
                                all_time_answer[b] = json.getString("time_answer");
                                all_result_p[b] = json.getString("result_p");
                                all_result_n[b] = json.getString("result_n");
                                all_date_exam[b] = json.getString("date_exam");
                                // As with the main list, the adapter shares the arrays, so the one
                                // set on the last pass shows every attempt.
                                CustomListAllExam customListAllExam = new CustomListAllExam(getActivity(),all_exam_ids,all_test_ids ,all_time_answer, all_result_p , all_result_n , all_date_exam);
                                ListAll.setAdapter(customListAllExam);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The attempts dialog is cancelled first so the retry dialog is the only one
                    // left on screen.
                    di_show_all_test.cancel();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Same credentials as the main list, but keyed by test_id instead of a page
                    // number.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("test_id", test_id);
                    return params;
                }
            };
            requestQueue.add(request);
        }else{
            dialog_connection();
        }

        // Both the close icon and the back key (the dialog is cancelable) dismiss the attempts
        // dialog.
        ImageView img_di_close = (ImageView) di_show_all_test.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_show_all_test.cancel();
            }
        });
        di_show_all_test.setCancelable(true);
        di_show_all_test.show();
    }
    /**
     * Repaints every page button, highlighting the one whose child index equals the clicked view's
     * id. That match is valid because ids were assigned as indices. It then loads page id+1:
     * tapping the third button (id 2) requests page "3".
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int edittext_id = view.getId();

            for(int a = 0; a < ln_counter.getChildCount() ; a++){
                TextView text = (TextView) ln_counter.getChildAt(a);
                if(a == edittext_id){
                    text.setBackgroundColor(Color.parseColor("#33CC99"));
                    text.setTextColor(Color.parseColor("#FFFFFF"));
                }else{
                    text.setBackgroundColor(Color.parseColor("#fcb017"));
                    text.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            String page_number = "" + (edittext_id + 1);
            load_exam_full(page_number);
        }
    };
    /**
     * Row count comes from the exam-id array passed to super. Each getView inflates a new row,
     * ignoring convertView, and fills it from the parallel arrays at the same position. The arrays
     * must therefore all be at least as long as the exam-id array.
     */
    class  CustomListt extends ArrayAdapter<String> {
        private String[] arr_exam_ids, arr_test_ids, arr_test_names, arr_test_type, arr_date_exams, arr_number_exams;
        private Activity context;

        public CustomListt(Activity context, String[] arr_exam_ids,String[] arr_test_ids,String[] arr_test_names,String[] arr_test_type,String[] arr_date_exams,String[] arr_number_exams) {
            super(context, R.layout.listmyexam, arr_exam_ids);

            this.context = context;
            this.arr_exam_ids = arr_exam_ids;
            this.arr_test_ids = arr_test_ids;
            this.arr_test_names = arr_test_names;
            this.arr_test_type = arr_test_type;
            this.arr_date_exams = arr_date_exams;
            this.arr_number_exams = arr_number_exams;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.listmyexam, null, true);

            TextView txt_test_ids = (TextView) listViewItem.findViewById(R.id.test_id);
            TextView txt_test_names = (TextView) listViewItem.findViewById(R.id.test_name);
            TextView txt_test_type = (TextView) listViewItem.findViewById(R.id.lesson);
            TextView txt_date_exams = (TextView) listViewItem.findViewById(R.id.date_exam);
            TextView txt_number_exams = (TextView) listViewItem.findViewById(R.id.number_exam);
            TextView txt_counter = (TextView) listViewItem.findViewById(R.id.counter);

            // Shows a one-based row number.
            int counter = position + 1;
            txt_counter.setText(counter+"");
            txt_test_ids.setText("کد آزمون : " + arr_test_ids[position]);
            txt_test_names.setText("نام آزمون : " + arr_test_names[position]);
            txt_test_type.setText("نوع آزمون : " + arr_test_type[position]);
            txt_date_exams.setText(arr_date_exams[position]);
            txt_number_exams.setText("دفعات شرکت : " + arr_number_exams[position]);

            return listViewItem;
        }
    }
    /**
     * Reuses the main list's row layout but fills its views with other fields: the date goes into
     * the test-name view, the two results into the test-id and lesson views, and the test code
     * into the date view. Only the exam-id array sets the row count.
     */
    class  CustomListAllExam extends ArrayAdapter<String> {
        private String[] arr_all_exam_ids, arr_all_test_ids, arr_all_time_answer, arr_all_result_p, arr_all_result_n, arr_all_date_exam;
        private Activity context;

        public CustomListAllExam(Activity context, String[] arr_all_exam_ids,String[] arr_all_test_ids,String[] arr_all_time_answer,String[] arr_all_result_p,String[] arr_all_result_n,String[] arr_all_date_exam) {
            super(context, R.layout.listmyexam, arr_all_exam_ids);

            this.context = context;
            this.arr_all_exam_ids = arr_all_exam_ids;
            this.arr_all_test_ids = arr_all_test_ids;
            this.arr_all_time_answer = arr_all_time_answer;
            this.arr_all_result_p = arr_all_result_p;
            this.arr_all_result_n = arr_all_result_n;
            this.arr_all_date_exam = arr_all_date_exam;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.listmyexam, null, true);

            TextView tv_test_id = (TextView) listViewItem.findViewById(R.id.test_id);
            TextView tv_test_name = (TextView) listViewItem.findViewById(R.id.test_name);
            TextView tv_lesson = (TextView) listViewItem.findViewById(R.id.lesson);
            TextView tv_date_exam = (TextView) listViewItem.findViewById(R.id.date_exam);
            TextView tv_number_exam = (TextView) listViewItem.findViewById(R.id.number_exam);
            TextView tv_counter = (TextView) listViewItem.findViewById(R.id.counter);

            int counter = position + 1;
            tv_counter.setText(counter + "");
            tv_test_name.setText("تاریخ شرکت در آزمون : " + arr_all_date_exam[position]);
            tv_test_id.setText("نتیجه بدون نمره منفی : " + arr_all_result_p[position]);
            tv_lesson.setText("نتیجه با نمره منفی : " + arr_all_result_n[position]);
            tv_date_exam.setText("کد آزمون : " + arr_all_test_ids[position]);
            // INVISIBLE rather than GONE, so the unused attempt-count view still takes its space
            // and rows keep the main list's layout.
            tv_number_exam.setVisibility(View.INVISIBLE);

            return listViewItem;
        }
    }
}
