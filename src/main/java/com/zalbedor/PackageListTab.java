/*
 * Shows the purchased packages of the user stored in DbHelper as a list fetched from the server.
 * onCreateView reads the stored username and password and builds a Volley request queue, using a
 * TLS socket factory on Android 4.1 to 4.4. When a network is connected, it posts those
 * credentials to the package-list endpoint while a modal progress dialog covers the screen. The
 * response listener parses the response_package array into sixteen parallel String arrays indexed
 * by row, and CustomListt draws one row per package from them. Tapping a row opens a dialog with
 * that row's description and help HTML; with no network, a retry dialog restarts the host activity
 * instead.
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
import android.text.Html;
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
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class PackageListTab  extends Fragment {

    /**
     * Supplies url_package_list, the endpoint that the POST request in onCreateView targets.
     */
    ApiUrl apiUrl = new ApiUrl();
    //vars for connection
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    //vars for package list
    private String[] package_id,title,grade,priod,count_test,count_test_full,count_test_custom,count_test_descript,textbook,count_debugging,count_planning,status,date_pay,date_expire,description,file_help;
    /**
     * Copied from the first user row of DbHelper in onCreateView and sent as the POST parameters
     * by getParams.
     */
    private String username, password;
    private  JSONObject jsonObject;
    private  JSONArray jsonArray1;
    /**
     * Created right after the request is queued and dismissed by both the response listener and
     * the error listener.
     */
    ProgressDialog dialog_load;
    DbHelper mydb;
    private Dialog di, di_description;
    //vars for lisview
    ListView listView;
    /**
     * Empty list behind the first adapter, so the list shows nothing until a successful response
     * swaps in CustomListt.
     */
    ArrayList<String> items;
    ArrayAdapter<String> adapter;
    //volley
    private RequestQueue requestQueue;
    private StringRequest request;




    /**
     * JELLY_BEAN_MR1 is the lowest level this method is marked for; the TLS branch below only
     * matters for the older versions in its range up to KITKAT.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.list_package_main, container, false);

        mydb = new DbHelper(getActivity());
        // Column 1 is read as the username and column 2 as the password. The cursor is closed
        // right after, so both strings are copied into fields first.
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();



        listView = (ListView) root.findViewById(R.id.list);
        items = new ArrayList<String>();
        // Rows use the list_package layout with only tv_title filled; this adapter is replaced
        // once packages arrive.
        adapter = new ArrayAdapter<String>(getActivity(),R.layout.list_package,R.id.tv_title,items);
        listView.setAdapter(adapter);


        // Android 4.1 to 4.4: use a socket factory that enables TLS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // On API 16 to 19 the queue gets a HurlStack built on TLSSocketFactory. If building
            // that factory throws either security exception, a default HurlStack is used instead,
            // so a queue is still created in every case.
            HttpStack stack = null;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), stack);
        }
        else
        {
            // Every other API level uses the default stack that Volley chooses.
            requestQueue = Volley.newRequestQueue(getActivity());
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes description and file_help, which are only filled after a
                // response whose first package_id is not "false". A file_help value of "n" means
                // there is no help content (see dialog_description).
                dialog_description(description[position],file_help[position]);
            }
        });
        if(isNetworkAvailable())
        {
             // POSTs the form fields from getParams. Volley calls both listeners on the main
             // thread, so they can touch views and dialog_load directly.
             request = new StringRequest(Request.Method.POST, apiUrl.url_package_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try
                    {
                        jsonObject = new JSONObject(response);
                        // The server reply must be an object holding a response_package array; any
                        // other shape throws JSONException and lands in the catch below.
                        jsonArray1 = jsonObject.getJSONArray("response_package");

                        int count_jsonArray1 = jsonArray1.length();
                        // A package_id of "false" in the first element is the server's sign that
                        // the user has no packages. An empty array makes getJSONObject(0) throw
                        // JSONException, which is caught below, so the progress dialog is still
                        // dismissed.
                        String checkpackage = jsonArray1.getJSONObject(0).getString("package_id");

                        //check for package and if exist in package list
                        if(checkpackage.equals("false"))
                        {
                            // Shows the no-packages message; the arrays stay unallocated in this
                            // branch.
                            Toast.makeText(getActivity(), "شما تاکنون هیچ بسته ای تهیه نکرده اید", Toast.LENGTH_LONG).show();
                        }
                        else
                        {

                            // All sixteen arrays get the same length as the JSON array, so one row
                            // position is valid in each of them. For example, a 3-element response
                            // gives indices 0 to 2 in every array.
                            package_id = new String[count_jsonArray1];
                            title = new String[count_jsonArray1];
                            grade = new String[count_jsonArray1];
                            priod = new String[count_jsonArray1];
                            count_test = new String[count_jsonArray1];
                            count_test_full = new String[count_jsonArray1];
                            count_test_custom = new String[count_jsonArray1];
                            count_test_descript = new String[count_jsonArray1];
                            textbook = new String[count_jsonArray1];
                            status = new String[count_jsonArray1];
                            date_pay = new String[count_jsonArray1];
                            date_expire = new String[count_jsonArray1];
                            description = new String[count_jsonArray1];
                            count_debugging = new String[count_jsonArray1];
                            count_planning = new String[count_jsonArray1];
                            file_help = new String[count_jsonArray1];

                            for (int i = 0; i < count_jsonArray1; i++) {
                                JSONObject jo_packages = jsonArray1.getJSONObject(i);

                                // Each getString throws JSONException when a key is missing, which
                                // skips all remaining rows and falls to the catch.
                                package_id[i] = jo_packages.getString("package_id");
                                title[i] = jo_packages.getString("title");
                                grade[i] = jo_packages.getString("grade");
                                priod[i] = jo_packages.getString("priod");
                                count_test[i] = jo_packages.getString("test");
                                count_test_full[i] = jo_packages.getString("test_full");
                                count_test_custom[i] = jo_packages.getString("test_custom");
                                count_test_descript[i] = jo_packages.getString("test_descript");
                                count_debugging[i] = jo_packages.getString("debugging");
                                count_planning[i] = jo_packages.getString("planning");
                                textbook[i] = jo_packages.getString("textbook");
                                status[i] = jo_packages.getString("status");
                                date_pay[i] = jo_packages.getString("date_pay");
                                date_expire[i] = jo_packages.getString("date_expire");
                                description[i] = jo_packages.getString("description");
                                file_help[i] = jo_packages.getString("file_help");


                                // CustomListt keeps the same array references that this loop
                                // fills, so its rows read the values stored here.
                                PackageListTab.CustomListt customListt = new PackageListTab.CustomListt(getActivity(),package_id,title,grade,priod,count_test,count_test_full,count_test_custom,count_test_descript,textbook,count_debugging,count_planning,status,date_pay,date_expire,description,file_help);
                                listView.setAdapter(customListt);
                            }
                        }

                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Runs after both the success path and a JSONException, so the modal dialog is
                    // always dismissed once a response arrives.
                    dialog_load.dismiss();

                }



            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Covers network failures and HTTP errors. It dismisses the dialog and shows a
                    // connection-problem toast without retrying.
                    error.printStackTrace();
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            })
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // Volley form-encodes this map as the POST body. The values are the
                    // credentials read from DbHelper above.
                    Map<String,String> param = new HashMap<String,String>();
                    param.put("username",username);
                    param.put("password",password);
                    return param;
                }
            };
            // The dialog is assigned on this same main-thread call, before any listener can run,
            // so the dismiss calls in the listeners always find it set.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The negative button is the only way out of the non-cancelable dialog; it starts
            // MainActivity.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE,"بازگشت",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent in = new Intent(getActivity(),MainActivity.class);
                    startActivity(in);
                }
            });
            dialog_load.show();
        }
        else
        {
            // With no connected network, no request is made and only the retry dialog appears.
            dialog_connection();
        }


        return root;
    }

    /**
     * Adapter that renders one package per row from the parallel arrays passed in by the response
     * listener.
     */
    class CustomListt extends ArrayAdapter<String> {

        //get cutom lisview

        private  String[] arr_package_id;
        private  String[] arr_title;
        private  String[] arr_grade;
        private  String[] arr_priod;
        private  String[] arr_count_test;
        private  String[] arr_count_test_full;
        private  String[] arr_count_test_custom;
        private  String[] arr_count_test_descript;
        private  String[] arr_textbook;
        private  String[] arr_debugging;
        private  String[] arr_planning;
        private  String[] arr_status;
        private  String[] arr_date_pay;
        private  String[] arr_date_expire;
        private  String[] arr_description;
        private  String[] arr_file_help;

        private android.app.Activity context;


        public CustomListt(Activity context,String[] arr_package_id,String[] arr_title,String[] arr_grade,String[] arr_priod,String[] arr_count_test,String[] arr_count_test_full,String[] arr_count_test_custom,String[] arr_count_test_descript,String[] arr_textbook,String[] arr_debugging,String[] arr_planning,String[] arr_status,String[] arr_date_pay,String[] arr_date_expire,String[] arr_description,String[] arr_file_help) {
            // Passing arr_title as the backing list makes getCount equal the number of packages,
            // so every position given to getView is a valid index into all the arrays.
            super(context, R.layout.list_package, arr_title);
            this.context = context;
            this.arr_package_id = arr_package_id;
            this.arr_title = arr_title;
            this.arr_grade = arr_grade;
            this.arr_priod = arr_priod;
            this.arr_count_test = arr_count_test;
            this.arr_count_test_full = arr_count_test_full;
            this.arr_count_test_custom = arr_count_test_custom;
            this.arr_count_test_descript = arr_count_test_descript;
            this.arr_textbook = arr_textbook;
            this.arr_debugging = arr_debugging;
            this.arr_status = arr_status;
            this.arr_date_pay = arr_date_pay;
            this.arr_date_expire = arr_date_expire;
            this.arr_description = arr_description;
            this.arr_planning = arr_planning;
            this.arr_file_help = arr_file_help;

        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call, ignoring the recycled view. Each row therefore
            // starts with the layout's own visibilities and colours.
            View rowView = inflater.inflate(R.layout.list_package, null, true);

            TextView et_title = (TextView) rowView.findViewById(R.id.tv_title);
            TextView et_grade = (TextView) rowView.findViewById(R.id.tv_grade);
            TextView et_priod = (TextView) rowView.findViewById(R.id.tv_priod);
            TextView et_count_test = (TextView) rowView.findViewById(R.id.tv_test);
            TextView et_count_test_full = (TextView) rowView.findViewById(R.id.tv_test_full);
            TextView et_count_test_custom = (TextView) rowView.findViewById(R.id.tv_test_custom);
            TextView et_count_test_descript = (TextView) rowView.findViewById(R.id.tv_test_descript);
            TextView et_textbook = (TextView) rowView.findViewById(R.id.tv_textbook);
            TextView et_debugging = (TextView) rowView.findViewById(R.id.tv_debugging);
            TextView et_planning = (TextView) rowView.findViewById(R.id.tv_planning);
            TextView et_status = (TextView) rowView.findViewById(R.id.tv_status);
            TextView et_date_pay = (TextView) rowView.findViewById(R.id.tv_date_pay);
            TextView et_date_expire = (TextView) rowView.findViewById(R.id.tv_date_expire);


            LinearLayout ln_test = rowView.findViewById(R.id.ln_test);
            LinearLayout ln_test_custom = rowView.findViewById(R.id.ln_test_custom);
            LinearLayout ln_test_desc = rowView.findViewById(R.id.ln_test_desc);
            LinearLayout ln_test_full = rowView.findViewById(R.id.ln_test_full);
            LinearLayout ln_textbook = rowView.findViewById(R.id.ln_textbook);
            LinearLayout ln_planning = rowView.findViewById(R.id.ln_planning);
            LinearLayout ln_debugging = rowView.findViewById(R.id.ln_debugging);

            // A section is hidden when its value equals this fixed marker string. Because each row
            // is inflated fresh, the hidden sections never need to be reset to VISIBLE.
            if (arr_count_test[position].equals("ندارد"))
            {
                ln_test.setVisibility(View.GONE);
            }
            if (arr_count_test_custom[position].equals("ندارد"))
            {
                ln_test_custom.setVisibility(View.GONE);
            }
            if (arr_count_test_descript[position].equals("ندارد"))
            {
                ln_test_desc.setVisibility(View.GONE);
            }
            if (arr_count_test_full[position].equals("ندارد"))
            {
                ln_test_full.setVisibility(View.GONE);
            }

            if (arr_debugging[position].equals("ندارد"))
            {
                ln_debugging.setVisibility(View.GONE);
            }
            if (arr_planning[position].equals("ندارد"))
            {
                ln_planning.setVisibility(View.GONE);
            }
            if (arr_textbook[position].equals("ندارد"))
            {
                ln_textbook.setVisibility(View.GONE);
            }


            // Text is set for every field, including those in sections hidden above.
            et_title.setText(arr_title[position]);
            et_grade.setText(arr_grade[position]);
            et_priod.setText(arr_priod[position]);
            et_count_test.setText(arr_count_test[position]);
            et_count_test_full.setText(arr_count_test_full[position]);
            et_count_test_custom.setText(arr_count_test_custom[position]);
            et_count_test_descript.setText(arr_count_test_descript[position]);
            et_textbook.setText(arr_textbook[position]);
            et_debugging.setText(arr_debugging[position]);
            et_planning.setText(arr_planning[position]);
            et_status.setText(arr_status[position]);
            et_date_pay.setText(arr_date_pay[position]);
            et_date_expire.setText(arr_date_expire[position]);

            // Only a status equal to this marker string gets the greenlight background; any other
            // status, including an unexpected one, gets orange.
            if (arr_status[position].equals("فعال")) {
                et_status.setBackgroundResource(R.color.greenlight);
            } else {
                et_status.setBackgroundResource(R.color.orange);
            }


            return rowView;
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Each call
     * refreshes both connection fields.
     */
    private boolean isNetworkAvailable() {
        //check for if device connected to internet or not
        this.connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        return this.activeNetworkInfo != null && this.activeNetworkInfo.isConnected();
    }
    /**
     * Non-cancelable dialog shown when there is no network. Retry finishes the host activity and
     * restarts it with the same intent, so this fragment is created again and checks the network
     * once more.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button btnretry = di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {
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
     * The description is always rendered through Html.fromHtml. The help section stays at its
     * layout default unless htmlTxt is something other than "n".
     */
    private void dialog_description(String descriptTxt,String htmlTxt) {
        di_description = new Dialog(getActivity());
        di_description.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_description.setContentView(R.layout.dialog_description_package);

        final LinearLayout ln_pdf = di_description.findViewById(R.id.ln_pdf_demo);
        final HtmlTextView html_text_view_demo = di_description.findViewById(R.id.message_file_help);

        TextView et_descript_txt = di_description.findViewById(R.id.tv_description);
        et_descript_txt.setText(Html.fromHtml(descriptTxt));

        if(!htmlTxt.equals("n"))
        {
            // Shows the help section and renders the help HTML, with HtmlResImageGetter supplying
            // the images it references.
            ln_pdf.setVisibility(View.VISIBLE);
            // load html TextView
            html_text_view_demo.setHtml(htmlTxt, new HtmlResImageGetter(html_text_view_demo));
        }

        // Unlike the connection dialog, this one can be dismissed with back or an outside tap.
        di_description.setCancelable(true);
        di_description.show();
    }

}
