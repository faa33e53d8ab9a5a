/*
 * Shows the signed-in user's exam results as a list inside a fragment and opens a detail screen
 * when a row is tapped. onCreateView builds the view and reads the stored username and password
 * from DbHelper. When a network is connected, it posts them to the exam list endpoint through a
 * Volley queue while a loading dialog that cannot be cancelled is shown. The response handler
 * fills six static parallel arrays, one entry per exam, and binds them through CustomListt; the
 * click listener reads the same arrays by position. A request error or a missing connection ends
 * in a retry dialog that restarts the host activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class MyExamTab4 extends Fragment {


    /**
     * Retry dialog, rebuilt on each call to dialog_connection.
     */
    private Dialog di;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private StringRequest request;
    private RequestQueue requestQueue;
    DbHelper mydb;
    ProgressDialog dialog_load;
    private String username;
    private String password;
    /**
     * Parallel arrays filled by the response handler: index i of each array holds one exam, and
     * the list row at position i shows that index. Because they are static, every instance of this
     * fragment shares them, and they keep the last response until the next one replaces them.
     */
    private static String[] exam_ids;
    private static String[] test_ids;
    private static String[] test_names;
    private static String[] lesson;
    private static String[] date_exams;
    private static String[] number_question;

    private LinearLayout ln_count_test;
    ApiUrl apiUrl=new ApiUrl();

    ListView listView;
    ArrayList<String> items;
    ArrayAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.listmyexam_main,container,false);



        // Older devices need a custom socket factory to enable TLS 1.1/1.2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack = null;
            try {
                // Passing null as the URL rewriter leaves request URLs unchanged, so only the
                // socket factory differs from the default stack.
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // If the TLS factory cannot be built, the plain stack is used so the queue is
                // still created; the next catch falls back the same way.
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            // The cast selects the Volley overload that takes an HttpStack.
            requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());

        }

        listView=(ListView)v.findViewById(R.id.list);
        items = new ArrayList<String>();
        // Placeholder adapter over an empty list, in place until a response with exams swaps in a
        // CustomListt. With no rows, no click can reach the static arrays before they are filled.
        adapter=new ArrayAdapter(getActivity(),R.layout.listmyexam, R.id.date_msg,items);
        listView.setAdapter(adapter);

        ln_count_test=(LinearLayout)v.findViewById(R.id.ln_count);
        // Built before the request so both the response and error listeners can dismiss it. Since
        // it cannot be cancelled, only its negative button or a dismiss from a listener takes it
        // off screen.
        dialog_load = new ProgressDialog(getActivity());
        dialog_load.setMessage("در حال بارگذاری");
        dialog_load.setCancelable(false);
        // The negative button starts MainActivity; nothing here cancels the request still in the
        // queue.
        dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intt = new Intent(getActivity(),MainActivity.class);
                startActivity(intt);
            }
        });



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intt = new Intent(getActivity(), ResultExamDesc.class);

                // position indexes the arrays in the order the response listed the exams, e.g. the
                // third row reads index 2 of each array. test_type is a fixed value sent with
                // every row.
                intt.putExtra("exam_id", exam_ids[position]);
                intt.putExtra("test_id", test_ids[position]);
                intt.putExtra("lesson", lesson[position]);
                intt.putExtra("test_name", test_names[position]);
                intt.putExtra("test_type", "test_desc");


                startActivity(intt);
            }
        });


        mydb = new DbHelper(getActivity());
        // Column 1 is read as the username and column 2 as the password, straight from the cursor
        // as returned, so query_user must hand back a cursor already on a row. Both values are
        // copied into fields before the cursor and database are closed.
        Cursor res = mydb.query_user();

        username= res.getString(1);
        password   = res.getString(2);
        res.close();
        mydb.close();


        // Without a connection no request is made and the retry dialog shows at once.
        if (isNetworkAvailable()) {
            // The POST carries the credentials from getParams as form fields. Volley delivers this
            // callback on the main thread, so it may touch views.
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_desc_list , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The fragment may have been detached while the request was in flight;
                    // returning here keeps the code below from running with a null activity.
                    if (getActivity() == null) return;

                    try {
                        jsonObject=new JSONObject(response);

                        // A missing response_user_test key, a body that is not JSON, or an empty
                        // array (getJSONObject(0) then throws) all land in the JSONException
                        // catch. That catch logs the error and falls through to dismiss the
                        // loading dialog.
                        jsonArray1 = jsonObject.getJSONArray("response_user_test");

                        int jsonArray_count=jsonArray1.length();

                        // The server returns a single entry with id "false" when there are no exams
                        if(!jsonArray1.getJSONObject(0).getString("id").equals("false")){

                            // The arrays are sized to the response, e.g. three exams give arrays
                            // of length 3 indexed 0 to 2.
                            exam_ids = new String[jsonArray_count];
                            test_ids = new String[jsonArray_count];
                            test_names = new String[jsonArray_count];
                            lesson = new String[jsonArray_count];
                            date_exams = new String[jsonArray_count];
                            number_question= new String[jsonArray_count];


                            for (int i = 0; i < jsonArray_count; i++) {

                                JSONObject jsonobject = jsonArray1.getJSONObject(i);


                                exam_ids[i] = jsonobject.getString("id");
                                test_ids[i] = jsonobject.getString("test_id");
                                test_names[i] = jsonobject.getString("test_name");
                                lesson[i] = jsonobject.getString("lesson");
                                date_exams[i] = jsonobject.getString("date_exam");
                                number_question[i] = jsonobject.getString("number_question");



                                // CustomListt stores the arrays themselves, so values written
                                // later in this loop are seen by the adapter; once the loop ends
                                // every index is filled.
                                CustomListt adapter = new CustomListt(getActivity(), exam_ids,test_ids,test_names,lesson,date_exams,number_question);
                                listView.setAdapter(adapter);

                            }

                        }
                        else{

                            // Reveals the layout shown when the server reports no exams; the list
                            // stays empty.
                            ln_count_test.setVisibility(View.VISIBLE);



                        }




                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached after a filled list, the no-exams case and a JSON error alike.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    // Any network or HTTP error closes the loading dialog and offers a retry.
                    dialog_connection();
                }
            })  {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("username", username);
                    params.put("password", password);


                    return params;
                }
            };

            requestQueue.add(request);
            dialog_load.show();
        }else{
            dialog_connection();
        }


        return v;

    }

    /**
     * Shows a dialog that cannot be cancelled; its retry button finishes the host activity and
     * starts it again with the intent that launched it. Returns early when the fragment has no
     * activity.
     */
    private void dialog_connection() {
        if (getActivity() == null) return;
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);



        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);

            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * True only when there is an active network and it reports connected; no active network gives
     * null and so false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Binds the parallel arrays to listmyexam rows. The exam id array is the list handed to
     * ArrayAdapter, so its length sets the row count, and the other arrays must be at least as
     * long.
     */
    class CustomListt extends ArrayAdapter<String> {

        private Activity context;
        private String[] arr_exam_ids;
        private String[]  arr_test_ids;
        private String[]  arr_test_names;
        private String[]  arr_lesson;
        private String[]  arr_date_exams;
        private String[]  arr_number_question;



        public CustomListt(Activity context, String[] arr_exam_ids,String[] arr_test_ids, String[] arr_test_names, String[] arr_lesson, String[] arr_date_exams, String[] arr_number_question ) {
            super(context, R.layout.listmyexam, arr_exam_ids);

            this.context = context;
            this.arr_exam_ids = arr_exam_ids;
            this.arr_test_ids = arr_test_ids;
            this.arr_test_names = arr_test_names;
            this.arr_lesson = arr_lesson;
            this.arr_date_exams = arr_date_exams;
            this.arr_number_question = arr_number_question;


        }

        @Override
        public View getView(int position, View view,  final ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated on each call and the recycled view is not used, so nothing
            // set on one row carries over to another.
            View listViewItem = inflater.inflate(R.layout.listmyexam, null, true);


            TextView tv_test_ids = (TextView) listViewItem.findViewById(R.id.test_id);
            TextView tv_test_names = (TextView) listViewItem.findViewById(R.id.test_name);
            TextView tv_lesson = (TextView) listViewItem.findViewById(R.id.lesson);
            TextView tv_date_exams = (TextView) listViewItem.findViewById(R.id.date_exam);
            TextView tv_number_question = (TextView) listViewItem.findViewById(R.id.number_exam);
            TextView tv_counter = (TextView) listViewItem.findViewById(R.id.counter);

            // The visible counter is one-based, e.g. position 0 shows 1.
            int r=position+1;

            tv_counter.setText(""+r);

            tv_test_ids.setText("کد آزمون : " + arr_test_ids[position]);
            tv_test_names.setText("نام آزمون : " + arr_test_names[position]);
            tv_lesson.setText("درس : " + arr_lesson[position]);
            // The date is shown as received, with no label prefix.
            tv_date_exams.setText(arr_date_exams[position]);
            tv_number_question.setText("تعداد سوال : " + arr_number_question[position]);


            return listViewItem;

        }
    }
}
