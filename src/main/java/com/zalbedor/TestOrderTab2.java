/*
 * Shows the user's assigned test orders in a list and lets them start one. onCreateView builds a
 * Volley queue, reads the stored username and password from DbHelper, and posts them to the
 * test-order endpoint if a network is connected; otherwise it shows a blocking retry dialog. On a
 * successful response, the JSON rows are copied into five parallel arrays that CustomListt
 * renders. Each row's button asks for confirmation and then opens DoExamOrderWeb for that test.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

public class TestOrderTab2 extends Fragment {
    ProgressDialog dialog_load;
    ListView listView;
    ArrayList<String> items;
    ArrayAdapter adapter;
    DbHelper mydb;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private RequestQueue requestQueue;

    ApiUrl apiUrl = new ApiUrl();
    private StringRequest request;

    private String username, password;
    /**
     * Parallel arrays indexed by list position, all sized to the response row count. They are
     * static, so every instance of this fragment shares them, and each successful response
     * replaces them.
     */
    private static String[] test_ids , test_names , lessons , count_question  , time_test;

    private Dialog di;
    private LinearLayout ln_count_test;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.listmyexam_main, container, false);

        // On API levels 16 through 20 the queue uses a HurlStack built on TLSSocketFactory. If
        // building that factory throws, the code prints the error and falls back to a default
        // HurlStack, so the queue is always created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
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

            requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        mydb = new DbHelper(getActivity());
        // Columns 1 and 2 of the cursor from query_user become the credentials that getParams
        // later sends. The cursor is closed once both strings are read.
        Cursor result_query = mydb.query_user();
        username = result_query.getString(1);
        password = result_query.getString(2);
        result_query.close();

        listView = (ListView) root.findViewById(R.id.list);
        items = new ArrayList<String>();

        // Starts the list with an empty string adapter, so the ListView has an adapter before the
        // request returns. A successful response replaces it with CustomListt.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_test_order, R.id.test_id, items);
        listView.setAdapter(adapter);

        ln_count_test = (LinearLayout) root.findViewById(R.id.ln_count);

        if (isNetworkAvailable()) {
            // Runs only when isNetworkAvailable reports a connected network. Volley delivers
            // onResponse on the main thread, so the listener can touch the views directly.
            request = new StringRequest(Request.Method.POST, apiUrl.url_test_order_list, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_user_test_order");
                        int count = jsonArray1.length();

                        // The server marks "no tests" with a first element whose test_id is the
                        // string false. In that case the ln_count layout is shown instead of rows.
                        // An empty array makes getJSONObject(0) throw a JSONException, which the
                        // catch below prints, and the list stays empty.
                        if (!jsonArray1.getJSONObject(0).getString("test_id").equals("false")) {

                            test_ids = new String[count];
                            test_names = new String[count];
                            lessons = new String[count];
                            count_question = new String[count];
                            time_test = new String[count];

                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                test_ids[i] = jsonObject1.getString("test_id");
                                test_names[i] = jsonObject1.getString("test_name");
                                lessons[i] = jsonObject1.getString("lesson");
                                count_question[i] = jsonObject1.getString("count_question");
                                time_test[i] = jsonObject1.getString("time_test");

                                // The adapter wraps the same arrays being filled, so the one set
                                // after the last iteration covers all count rows. For example,
                                // with count 3, the third adapter shows positions 0 to 2.
                                CustomListt customListt = new CustomListt(getActivity(), test_ids, test_names, lessons, count_question, time_test);
                                listView.setAdapter(customListt);
                            }
                        } else {
                            ln_count_test.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                // Network or server errors are received here and nothing is changed, so the list
                // stays empty.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley sends these as POST form fields, so the endpoint receives username
                    // and password as parameters.
                    HashMap<String, String> method_params = new HashMap<>();
                    method_params.put("username", username);
                    method_params.put("password", password);
                    return method_params;
                }
            };
            requestQueue.add(request);
        } else {
            dialog_connection();
        }

        return root;
    }

    /**
     * Shows a dialog with no title that cannot be cancelled, so the only way out is the retry
     * button.
     */
    private void dialog_connection(){
        /*********  FOR WIFI CONNECTION  *********/
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);

        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry finishes the hosting activity and starts it again with its own intent.
                // This rebuilds the fragment and repeats the network check in onCreateView.
                Intent in = getActivity().getIntent();
                getActivity().finish();
                startActivity(in);
            }
        });

        di.setCancelable(false);

        di.show();
    }

    // NETWORK CHECK FUNCTION
    private boolean isNetworkAvailable() {
        // Reads the active network from ConnectivityManager. It returns false when there is no
        // active network or it is not connected. The result is also kept in fields that nothing
        // else in the class reads.
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Adapter over the five parallel arrays. The base ArrayAdapter gets test_ids, so getCount
     * equals the number of tests, and each position indexes all five arrays the same way.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_test_ids;
        private String[] arr_test_names;
        private String[] arr_lessons;
        private String[] arr_count_question;
        private String[] arr_time_test;

        public CustomListt(Activity context, String[] test_ids, String[] test_names, String[] lessons, String[] count_question, String[] time_test) {
            super(context, R.layout.list_test_order, test_ids);
            this.context = context;
            arr_test_ids = test_ids;
            arr_test_names = test_names;
            arr_lessons = lessons;
            arr_count_question = count_question;
            arr_time_test = time_test;
        }

        @Override
        public View getView(final int position, View convertView , ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row view is inflated on every call and convertView is not reused, so each row
            // gets fresh views and a fresh click listener.
            View view = inflater.inflate(R.layout.list_test_order, null, true);

            TextView txt_test_id = (TextView) view.findViewById(R.id.test_id);
            TextView txt_test_name = (TextView) view.findViewById(R.id.test_name);
            TextView txt_lessons = (TextView) view.findViewById(R.id.lesson);
            TextView txt_count_question = (TextView) view.findViewById(R.id.count_question);
            TextView txt_time_test = (TextView) view.findViewById(R.id.time_test);
            final Button btn_do_exam = (Button) view.findViewById(R.id.btn_do_testorder);

            // Each field is shown after a fixed label prefix, using the value at this row's
            // position.
            txt_test_id.setText("کد تمرین : " + arr_test_ids[position]);
            txt_test_name.setText("نام تمرین : " + arr_test_names[position]);
            txt_lessons.setText("نام درس : " + arr_lessons[position]);
            txt_count_question.setText("تعداد سوال : " + arr_count_question[position]);
            txt_time_test.setText("زمان پاسخ دهی  : " + arr_time_test[position]);

            btn_do_exam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Asks for confirmation before starting a test. Only the positive button opens
                    // the test screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("آیا اکنون آزمون را شروع می کنید؟");
                    builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog , int which) {
                            // position is final and captured by the listener, so the extras carry
                            // the id and name of the row whose button was tapped.
                            Intent in_do_test = new Intent(getActivity() , DoExamOrderWeb.class);
                            in_do_test.putExtra("test_id" , arr_test_ids[position]);
                            in_do_test.putExtra("test_name" , arr_test_names[position]);
                            startActivity(in_do_test);
                        }
                    });
                    builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button just closes the dialog and starts nothing.
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            return view ;
        }
    }
}
