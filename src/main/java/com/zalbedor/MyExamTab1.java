/*
 * Shows the signed-in user's past test exams in a paged list, fetched by POSTing the stored
 * username and password to the server with Volley. onCreateView builds the request queue, the
 * loading dialog and the list, reads the credentials from DbHelper, then calls load_exam("0"). The
 * parsed rows go into static arrays, which CustomListt renders and the item click handler reads by
 * position. A test taken once opens ResultExam directly. A test taken more than once opens a
 * dialog listing every attempt, fetched the same way and rendered by CustomListAllExam. Any
 * request failure, or having no network, leads to dialog_connection, which offers a restart of the
 * host activity.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

public class MyExamTab1 extends Fragment {
    ArrayList<String> items;
    ArrayAdapter adapter;
    ListView listView;
    /**
     * Holds the whole parsed response of the last load_exam, so the page list can be read from it
     * after the row loop ends.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    ProgressDialog dialog_load;
    private Dialog di_show_all_test;
    DbHelper mydb;
    /**
     * Filled in onCreateView before the first request; both getParams overrides read them when
     * Volley builds each POST body.
     */
    private String username, password;
    ArrayAdapter adapter_all;
    ArrayList<String> items_all;

    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    private RequestQueue requestQueue;
    private StringRequest request;
    private LinearLayout ln_paging, ln_counter, ln_count_test;
    /**
     * Static, so they are shared by every instance of this fragment and replaced on each
     * successful load; all six arrays have one entry per row, indexed by list position.
     */
    private static String[] exam_ids, test_ids, test_names, lessons, date_exams, number_exams;
    /**
     * Parallel arrays for the attempts dialog, again one entry per row, which its item click and
     * CustomListAllExam index by position.
     */
    private static String[] all_exam_ids, all_test_ids, all_time_answer, all_result_p, all_result_n, all_date_exam;
    private int page_num = 0;
    ApiUrl apiUrl = new ApiUrl();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.listmyexam_main, container, false);

        getActivity().getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // API 16 to 19 get a HurlStack built with TLSSocketFactory; if that constructor throws
        // either exception, a default HurlStack is used so the queue can still be created.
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

            requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) stack);
        } else {

            requestQueue = Volley.newRequestQueue(getActivity());
        }

        // The dialog cannot be cancelled. Both listeners of load_exam dismiss it, and a failed
        // request then shows the retry dialog. Its back button starts MainActivity.
        dialog_load = new ProgressDialog(getActivity());
        dialog_load.setMessage("در حال بارگذاری");
        dialog_load.setCancelable(false);
        dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);

            }
        });


        // Starts with an empty placeholder adapter, which the first successful response replaces
        // with a CustomListt.
        listView = (ListView) view.findViewById(R.id.list);

        items = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.listmyexam, R.id.date_msg, items);
        listView.setAdapter(adapter);
        ln_count_test = view.findViewById(R.id.ln_count);
        ln_paging = view.findViewById(R.id.ln_paging);
        ln_counter = view.findViewById(R.id.ln_answer);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {

                // The count arrives as a string, so an exact text match on "1" picks the
                // single-attempt case; any other value opens the attempts dialog for that row's
                // test id.
                if (number_exams[position].equals("1")) {
                    String this_exam_id = exam_ids[position];
                    Intent intent = new Intent(getActivity(), ResultExam.class);
                    intent.putExtra("exam_id", this_exam_id);
                    intent.putExtra("test_type", "test");
                    startActivity(intent);
                } else {
                    dialog_show_all_test(test_ids[position]);
                }
            }
        });


        mydb = new DbHelper(getActivity());
        // Credentials come from columns 1 and 2 of the row that query_user returns; they must be
        // read here because load_exam is called right after.
        Cursor res = mydb.query_user();
        username = res.getString(1);
        password = res.getString(2);
        res.close();
        // The first page is requested as "0", while the page buttons send 1-based numbers.
        load_exam("0");
        return view;
    }

    /**
     * Posts page_number with the credentials and test_type "test", then shows the loading dialog
     * until the response or error listener dismisses it. With no connection it goes straight to
     * the retry dialog and sends nothing.
     */
    public void load_exam(final String page_number) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_myexam, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Volley delivers on the main thread even after the fragment has detached;
                    // this return skips all view work, and the dialog dismiss too, when there is
                    // no host activity.
                    if (getActivity() == null) return;
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_user_test");
                        int title_length = jsonArray1.length();

                        // Only the first element's id is checked, so a single "false" element
                        // means an empty result.
                        JSONObject parseItem = jsonArray1.getJSONObject(0);
                        String check1 = parseItem.getString("id");

                        // the server sends an id of "false" when there are no exams
                        if (!check1.equals("false")) {

                            exam_ids = new String[title_length];
                            test_ids = new String[title_length];
                            test_names = new String[title_length];
                            lessons = new String[title_length];
                            date_exams = new String[title_length];
                            number_exams = new String[title_length];

                            // Fills the arrays one index per element. A new CustomListt is set on
                            // each pass; the one set on the last pass, holding every row, is the
                            // one that stays.
                            for (int i = 0; i <= title_length - 1; i++) {
                                JSONObject jsonObject = jsonArray1.getJSONObject(i);


                                exam_ids[i] = jsonObject.getString("id");
                                test_ids[i] = jsonObject.getString("test_id");
                                test_names[i] = jsonObject.getString("test_name");
                                lessons[i] = jsonObject.getString("lesson");
                                date_exams[i] = jsonObject.getString("date_exam");
                                number_exams[i] = jsonObject.getString("count_doexam");

                                CustomListt custom = new CustomListt(getActivity(), exam_ids, test_ids, test_names, lessons, date_exams, number_exams);
                                listView.setAdapter(custom);
                            }

                            // The loop's local jsonObject is out of scope here, so this reads the
                            // field, the full response, to get the page list.
                            JSONObject parseItem2 = jsonObject.getJSONArray("response_test_page").getJSONObject(0);
                            if (!parseItem2.getString("pages").equals("false")) {
                                // page buttons are only built once
                                if (ln_counter.getChildCount() == 0) {
                                    ln_paging.setVisibility(View.VISIBLE);

                                    int n = 0;
                                    String get_pages = parseItem2.getString("pages");
                                    // Only the count of comma-separated entries is used, never
                                    // their values; three entries produce buttons labelled 1, 2
                                    // and 3.
                                    String arr_get_pages[] = get_pages.split(",");
                                    while (n < arr_get_pages.length) {
                                        TextView tv = new TextView(getActivity());
                                        // The view id is the zero-based button index, which the
                                        // click listener compares with each child index of
                                        // ln_counter.
                                        tv.setId(n);
                                        n++;
                                        // n was already incremented, so the label is 1-based: the
                                        // button with id 0 shows "1".
                                        tv.setText(n + "");
                                        tv.setTextSize(14);
                                        tv.setWidth(80);
                                        tv.setHeight(80);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setPadding(7, 7, 7, 7);
                                        // Only the first button starts highlighted, matching the
                                        // page loaded by load_exam("0").
                                        if (n - 1 == 0) {
                                            tv.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            tv.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {
                                            tv.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            tv.setTextColor(getResources().getColor(R.color.colorhead));
                                        }


                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(10, 10, 10, 10);
                                        tv.setLayoutParams(params);


                                        tv.setOnClickListener(listener);
                                        ln_counter.addView(tv);
                                    }
                                    // Posting defers the scroll until the newly added buttons have
                                    // been laid out, since the scroll view cannot scroll to
                                    // content it has not measured yet.
                                    getActivity().findViewById(R.id.hz_scroll).post(new Runnable() {
                                        public void run() {
                                            ((HorizontalScrollView) getActivity().findViewById(R.id.hz_scroll)).fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            } else {
                                // A "false" page list hides the whole paging strip.
                                ln_paging.setVisibility(View.GONE);
                            }
                        } else {
                            // Shows the empty-state view instead of changing the list, which keeps
                            // its placeholder adapter.
                            ln_count_test.setVisibility(View.VISIBLE);
                        }


                    } catch (JSONException e) {
                        // A parse error leaves the list as it was, but execution still reaches the
                        // dismiss below, so the dialog does not stay up.
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Dismiss comes first so the retry dialog is not stacked under the loading
                    // dialog.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> datas = new HashMap<>();
                    datas.put("username", username);
                    datas.put("password", password);
                    datas.put("test_type", "test");
                    datas.put("page_number", page_number);
                    return datas;
                }
            };
            requestQueue.add(request);
            // Shown after enqueueing; the listeners run later on the main thread, so show always
            // happens before either dismiss.
            dialog_load.show();

        } else {
            dialog_connection();
        }
    }

    /**
     * Shared by every page button. It recolours all buttons so that only the clicked one is
     * highlighted, then requests that page with a 1-based number.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // Assumes every child of ln_counter is a page TextView whose id equals its index, as
            // built in load_exam.
            for (int i = 0; i < ln_counter.getChildCount(); i++) {
                TextView textView = (TextView) ln_counter.getChildAt(i);
                if (i == id) {
                    textView.setBackgroundColor(getResources().getColor(R.color.greenlight));
                    textView.setTextColor(getResources().getColor(R.color.colorheadwhite));

                } else {
                    textView.setBackgroundColor(getResources().getColor(R.color.bghead));
                    textView.setTextColor(getResources().getColor(R.color.colorhead));

                }

            }
            // Converts the zero-based id to the page number sent to the server: the third button
            // (id 2) requests page "3".
            id++;
            load_exam(String.valueOf(id));
        }
    };


    /**
     * Builds a retry dialog that cannot be dismissed by back or outside touch, so the user must
     * use its retry button.
     */
    private void dialog_connection() {
        if (getActivity() == null) return;
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button bttretry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        bttretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts the host activity with its own intent, which recreates this
                // fragment and runs load_exam("0") again.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Reports true only when there is an active network and it is connected; a null NetworkInfo,
     * meaning no active network, gives false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null &&
                activeNetworkInfo.isConnected();
        return isConnected;
    }

    /**
     * Opens a cancelable dialog listing every attempt at one test and shows it at once, while the
     * request for the attempts is still in flight.
     */
    private void dialog_show_all_test(final String test_id_num) {
        di_show_all_test = new Dialog(getActivity());
        di_show_all_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_show_all_test.setContentView(R.layout.dialog_listexam_all);
        ListView ListAll = (ListView) di_show_all_test.findViewById(R.id.list);
        LinearLayout lnl_box_load = (LinearLayout) di_show_all_test.findViewById(R.id.lnl_box_load);
        TextView tv_title_dialog = (TextView) di_show_all_test.findViewById(R.id.tv_title_dialog);
        // The activity window is set to RTL in onCreateView, but a Dialog has its own window, so
        // it needs the same direction set separately on API 17 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            di_show_all_test.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);


        // Reassigns the fragment's items and adapter fields to a new empty adapter, which stays as
        // the dialog list's placeholder until the response arrives.
        items = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.listmyexam, R.id.date_msg, items);
        ListAll.setAdapter(adapter);
        tv_title_dialog.setText("نمایش آزمون کد " + test_id_num);

        ListAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                // Reads the static attempts arrays, so the position must refer to the rows from
                // the latest response.
                String this_exam_id = all_exam_ids[position];
                Intent intent = new Intent(getActivity(), ResultExam.class);
                intent.putExtra("exam_id", this_exam_id);
                intent.putExtra("test_type", "test");
                startActivity(intent);

            }
        });

        if (isNetworkAvailable()) {
            // Same credentials as load_exam, but sent with the chosen test_id to the details URL.
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_myexam_details, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response == null) {
                        Toast.makeText(getActivity(), "isnull", Toast.LENGTH_LONG).show();
                    }

                    try {
                        // Like the main list, a first element with id "false" means there are no
                        // attempts, and a toast is shown instead.
                        JSONArray jsonArray = new JSONObject(response).getJSONArray("response_test_all");
                        int title_length = jsonArray.length();

                        JSONObject parseItem = jsonArray.getJSONObject(0);
                        String check1 = parseItem.getString("id");

                        if (!check1.equals("false")) {
                            ((LinearLayout.LayoutParams) lnl_box_load.getLayoutParams()).height = 0;
                            all_exam_ids = new String[title_length];
                            all_test_ids = new String[title_length];
                            all_time_answer = new String[title_length];
                            all_result_p = new String[title_length];
                            all_result_n = new String[title_length];
                            all_date_exam = new String[title_length];


                            // As in load_exam, a CustomListAllExam is set on each pass and the
                            // last one, covering all rows, is the one kept.
                            for (int i = 0; i <= title_length - 1; i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                all_exam_ids[i] = jsonObject.getString("id");
                                all_test_ids[i] = jsonObject.getString("test_id");
                                all_time_answer[i] = jsonObject.getString("time_answer");
                                all_result_p[i] = jsonObject.getString("result_p");
                                all_result_n[i] = jsonObject.getString("result_n");
                                all_date_exam[i] = jsonObject.getString("date_exam");

                                CustomListAllExam custom = new CustomListAllExam(getActivity(), all_exam_ids, all_test_ids, all_time_answer, all_result_p, all_result_n, all_date_exam);
                                ListAll.setAdapter(custom);

                            }
                        } else {
                            Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Cancels the attempts dialog before showing the retry dialog, so only one
                    // dialog is on screen.
                    di_show_all_test.cancel();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> datas = new HashMap<>();
                    datas.put("username", username);
                    datas.put("password", password);
                    datas.put("test_id", test_id_num);
                    datas.put("test_type", "test");
                    return datas;
                }
            };
            requestQueue.add(request);

        } else {
            dialog_connection();
        }

        ImageView img_di_close = (ImageView) di_show_all_test.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_show_all_test.cancel();
            }
        });


        // Unlike the loading and retry dialogs, this one can be closed with back or the close
        // image at any time.
        di_show_all_test.setCancelable(true);
        di_show_all_test.show();
    }

    /**
     * Adapter for the attempts dialog. Its row count comes from arr_all_exam_ids, passed to the
     * super constructor, so all six arrays must be at least that long.
     */
    class CustomListAllExam extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_all_exam_ids, arr_all_test_ids, arr_all_time_answer, arr_all_result_p, arr_all_result_n, arr_all_date_exam;

        public CustomListAllExam(Activity context, String[] arr_all_exam_ids, String[] arr_all_test_ids, String[] arr_all_time_answer, String[] arr_all_result_p, String[] arr_all_result_n, String[] arr_all_date_exam) {
            // Passing the id array as the adapter's data makes getCount equal its length; the
            // other arrays are only read in getView.
            super(context, R.layout.listmyexam, arr_all_exam_ids);
            this.context = context;
            this.arr_all_exam_ids = arr_all_exam_ids;
            this.arr_all_test_ids = arr_all_test_ids;
            this.arr_all_time_answer = arr_all_time_answer;
            this.arr_all_result_p = arr_all_result_p;
            this.arr_all_result_n = arr_all_result_n;
            this.arr_all_date_exam = arr_all_date_exam;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.listmyexam, null, true);

            TextView test_id = (TextView) rowView.findViewById(R.id.test_id);
            TextView test_name = (TextView) rowView.findViewById(R.id.test_name);
            TextView lesson = (TextView) rowView.findViewById(R.id.lesson);
            TextView date_exam = (TextView) rowView.findViewById(R.id.date_exam);
            TextView number_exam = (TextView) rowView.findViewById(R.id.number_exam);
            TextView counter_res = (TextView) rowView.findViewById(R.id.counter);

            // The counter shows a 1-based row number: position 0 displays "1".
            counter_res.setText((position + 1) + "");

            test_name.setText("تاریخ شرکت در آزمون : " + arr_all_date_exam[position]);
            test_id.setText("نتیجه بدون نمره منفی : " + arr_all_result_p[position]);
            lesson.setText("نتیجه با نمره منفی : " + arr_all_result_n[position]);
            date_exam.setText("زمان پاسخ دهی : " + arr_all_time_answer[position]);
            // INVISIBLE keeps the attempt-count view's space in the shared layout while hiding it,
            // which keeps row heights the same as in the main list.
            number_exam.setVisibility(View.INVISIBLE);
            return rowView;

        }


    }

    /**
     * Adapter for the main exam list, sized by arr_exam_ids like CustomListAllExam. Each row shows
     * the test id, name, lesson, date and attempt count from the arrays built in load_exam.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_exam_ids, arr_test_ids, arr_test_names, arr_lessons, arr_date_exams, arr_number_exams;

        public CustomListt(Activity context, String[] arr_exam_ids, String[] arr_test_ids, String[] arr_test_names, String[] arr_lessons,
                           String[] arr_date_exams, String[] arr_number_exams) {
            super(context, R.layout.listmyexam, arr_exam_ids);
            this.context = context;
            this.arr_exam_ids = arr_exam_ids;
            this.arr_test_ids = arr_test_ids;
            this.arr_test_names = arr_test_names;
            this.arr_lessons = arr_lessons;
            this.arr_date_exams = arr_date_exams;
            this.arr_number_exams = arr_number_exams;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.listmyexam, null, true);

            TextView test_id = (TextView) rowView.findViewById(R.id.test_id);
            TextView test_name = (TextView) rowView.findViewById(R.id.test_name);
            TextView lesson = (TextView) rowView.findViewById(R.id.lesson);
            TextView date_exam = (TextView) rowView.findViewById(R.id.date_exam);
            TextView number_exam = (TextView) rowView.findViewById(R.id.number_exam);
            TextView counter_res = (TextView) rowView.findViewById(R.id.counter);

            counter_res.setText((position + 1) + "");

            test_id.setText("کد آزمون : " + arr_test_ids[position]);
            test_name.setText("نام آزمون : " + arr_test_names[position]);
            lesson.setText(arr_lessons[position]);
            date_exam.setText(arr_date_exams[position]);
            // Shows the raw count string; the item click handler compares the same value with "1"
            // to choose between ResultExam and the attempts dialog.
            number_exam.setText("دفعات شرکت : " + arr_number_exams[position]);
            return rowView;
        }


    }
}
