/*
 * Shows a paged list of tests fetched from the server for the stored user. load_list posts the
 * username, password and a page number through Volley, fills five parallel arrays from the JSON
 * reply and hands them to CustomListt to draw the rows. Tapping a row opens BasketQuestion with
 * that test's id and title. The first reply that carries page data builds a row of numbered page
 * buttons, and each button reloads the list for its own page. A blocking progress dialog covers
 * each request, and a no-connection dialog restarts the activity.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BasketTestList extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl();
    private StringRequest request;
    private RequestQueue requestQueue;

    private Dialog di;
    private AlertDialog dialog_load;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private String username;
    private String password;

    ListView listView;
    private LinearLayout ln_counter;
    private LinearLayout ln_paging;
    /**
     * Parallel arrays indexed by list position: entry x of each holds one field of the x-th test
     * in the latest reply. Each load replaces them, and row clicks read test_id and title_test at
     * the clicked position.
     */
    private String[] test_id;
    private String[] title_test;
    private String[] lesson_name;
    private String[] count_question;
    private String[] date_exam;

    public boolean continue_or_stop;
    public Handler mHandler;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    ArrayAdapter<String> adapter;
    ArrayList<String> items;
    DbHelper mydb;

    /**
     * Builds the right-to-left screen and custom title, picks a Volley stack by API level, reads
     * the stored credentials, then requests the first page.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_objection_main);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar bn = getSupportActionBar();

        //set title for the action bar
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textview = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        textview.setLayoutParams(layoutParams);
        textview.setText("جعبه مرور من");
        textview.setTextSize(21);
        textview.setTextColor(0xFFFFFFFF);
        textview.setTypeface(font);
        // setDisplayOptions with a single flag replaces every other display option, so the up
        // arrow has to be switched back on afterwards.
        bn.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bn.setCustomView(textview);

        bn.setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.list);
        ln_paging = (LinearLayout) findViewById(R.id.ln_paging);
        ln_counter = (LinearLayout) findViewById(R.id.ln_answer);


        // API 16 to 19 get a HurlStack built on TLSSocketFactory. If that factory fails with
        // either exception, a default HurlStack is used, so a queue is always created.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            HurlStack hurlStack;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        mydb = new DbHelper(this);
        // Column 1 is read as the username and column 2 as the password. No move call comes before
        // the reads, so query_user must return a cursor already positioned on a row.
        Cursor userinfo = mydb.query_user();
        username = userinfo.getString(1);
        password = userinfo.getString(2);
        userinfo.close();

        // The position indexes the arrays from the most recent successful load.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(BasketTestList.this, BasketQuestion.class);
                in.putExtra("test_id", test_id[position]);
                in.putExtra("title_test", title_test[position]);
                startActivity(in);
            }
        });

        // The first request sends "0". The page buttons send 1-based numbers, so the first button
        // sends "1".
        load_list("0");
    }

    /**
     * Does nothing over the network when offline and shows the connection dialog instead.
     * Otherwise it queues a POST and shows a non-cancelable progress dialog that the callbacks
     * dismiss.
     */
    public void load_list(final String page) {
        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_basket_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_basket");
                        int countitem = jsonArray1.length();
                        // A test_id of "false" in the first entry marks an empty result and leads
                        // to the dialog below. An empty array makes getJSONObject(0) throw
                        // JSONException, which is caught further down.
                        if (!jsonArray1.getJSONObject(0).getString("test_id").equals("false")) {
                            test_id = new String[countitem];
                            title_test = new String[countitem];
                            lesson_name = new String[countitem];
                            count_question = new String[countitem];
                            date_exam = new String[countitem];

                            for (int x = 0; x < countitem; x++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(x);
                                test_id[x] = jsonObject1.getString("test_id");
                                title_test[x] = jsonObject1.getString("test_name");
                                lesson_name[x] = jsonObject1.getString("lesson");
                                count_question[x] = jsonObject1.getString("count_question");
                                date_exam[x] = jsonObject1.getString("date_exam");

                                CustomListt listAdapter = new CustomListt(BasketTestList.this, test_id, title_test, lesson_name, count_question, date_exam);
                                listView.setAdapter(listAdapter);
                            }
                            // "pages" holds "false" when there is no paging; otherwise it is a
                            // comma-separated list with one button per entry. For example, "x,y,z"
                            // gives three buttons labeled 1, 2 and 3 with ids 0, 1 and 2.
                            JSONObject pages = jsonObject.getJSONArray("response_test_page").getJSONObject(0);

                            if (!pages.getString("pages").equals("false")) {
                                // The buttons are built only while the row is empty, so later page
                                // loads keep the existing buttons instead of adding duplicates.
                                if (ln_counter.getChildCount() == 0) {
                                    ln_paging.setVisibility(View.VISIBLE);
                                    String[] ParsItems = pages.getString("pages").split(",");
                                    for (int i = 0; i < ParsItems.length; i++) {
                                        TextView tv = new TextView(BasketTestList.this);
                                        // The listener relies on each id being the button's index
                                        // both to find the selected child and to compute the page
                                        // number.
                                        tv.setId(i);
                                        tv.setText("" + (i + 1));
                                        tv.setTextSize(14);
                                        tv.setWidth(80);
                                        tv.setHeight(80);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setPadding(7, 7, 7, 7);
                                        // The first button starts out highlighted to match the
                                        // page shown on first load.
                                        if (i == 0) {
                                            tv.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            tv.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {
                                            tv.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            tv.setTextColor(getResources().getColor(R.color.colorhead));
                                        }
                                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        llp.setMargins(10, 10, 10, 10);
                                        tv.setLayoutParams(llp);
                                        tv.setOnClickListener(listener);

                                        ln_counter.addView(tv);
                                    }
                                    // Posting delays the scroll until the new buttons have been
                                    // laid out, so the scroll range includes them.
                                    findViewById(R.id.hz_scroll).post(new Runnable() {

                                        @Override
                                        public void run() {
                                            HorizontalScrollView scrollView = findViewById(R.id.hz_scroll);
                                            scrollView.fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });

                                }
                            }
                        } else {
                            // The dialog cannot be cancelled, so the only way out is the button,
                            // which starts MainActivity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BasketTestList.this);
                            builder.setCancelable(false);
                            builder.setMessage("هیچ سوالی در جعبه مرور شما موجود نمی باشد.");
                            builder.setPositiveButton("بازگشت", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent in = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(in);
                                }
                            });
                            builder.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both a parsed reply and a caught JSONException, so the loader
                    // never stays up on malformed data.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On any Volley error, including a timeout, the loader is closed and the retry
                    // dialog takes over.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    // Sent as form fields. page is the value passed to load_list, for example "3"
                    // from the third button.
                    Map<String, String> ResultParams = new HashMap<>();
                    ResultParams.put("username", username);
                    ResultParams.put("password", password);
                    ResultParams.put("page_number", page);
                    return ResultParams;
                }
            };
            // A timeout of 15 × 60 × 1000 = 900,000 ms with one retry. A backoff multiplier of 1.0
            // adds the current timeout again, so the retry gets 1,800,000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(15 * 60 * 1000, 1, 1.0f));

            // The request is queued before dialog_load is assigned. Volley delivers callbacks on
            // the main thread, which is busy until this method returns, so dialog_load is already
            // set when a callback dismisses it.
            requestQueue.add(request);

            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button opens MainActivity while the request keeps running.
            dialog_load.setButton(dialog_load.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent in = new Intent(BasketTestList.this, MainActivity.class);
                    startActivity(in);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    /**
     * Highlights the clicked button, restores the color of every other button, and reloads with
     * page number id + 1. For example, the third button has id 2 and sends "3".
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            for (int i = 0; i < ln_counter.getChildCount(); i++) {
                TextView tv = (TextView) ln_counter.getChildAt(i);
                if (i == id) {
                    tv.setBackgroundColor(Color.parseColor("#33CC99"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    tv.setBackgroundColor(Color.parseColor("#fcb017"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            load_list(String.valueOf(id + 1));
        }
    };

    /**
     * Row adapter over the parallel arrays. The count comes from the test id array, so the other
     * arrays must be at least that long.
     */
    class CustomListt extends ArrayAdapter<String> {

        private String[] arr_test_id;
        private String[] arr_test_name;
        private String[] arr_lesson_name;
        private String[] arr_count_question;
        private String[] arr_date_exam;

        private Activity context;

        public CustomListt(Activity context, String[] test_id, String[] test_name, String[] arr_lesson_name, String[] arr_count_question, String[] arr_date_exam) {
            // Passing the test id array to the superclass makes getCount equal its length.
            super(context, R.layout.list_basket, test_id);
            this.context = context;
            this.arr_test_id = test_id;
            this.arr_test_name = test_name;
            this.arr_lesson_name = arr_lesson_name;
            this.arr_count_question = arr_count_question;
            this.arr_date_exam = arr_date_exam;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.list_basket, null, true);
            TextView tv_date = (TextView) listViewItem.findViewById(R.id.tv_date);
            TextView tv_test_name = (TextView) listViewItem.findViewById(R.id.tv_test_name);
            TextView tv_lesson_name = (TextView) listViewItem.findViewById(R.id.tv_lesson_name);
            TextView tv_count_question = (TextView) listViewItem.findViewById(R.id.tv_count_question);

            tv_date.setText(arr_date_exam[position]);
            // The title line joins the test name, a fixed label and the test id.
            tv_test_name.setText(arr_test_name[position] + " کد " + arr_test_id[position]);
            tv_lesson_name.setText(arr_lesson_name[position]);
            tv_count_question.setText(arr_count_question[position]);

            return listViewItem;
        }
    }

    /**
     * The home item is the up arrow enabled in onCreate and acts like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Wrapping the base context lets Calligraphy apply its font settings to every view this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Counts as online only when an active network exists and reports itself connected. A null
     * network gives false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. Retry finishes the activity and
     * relaunches it with the same intent, which reruns onCreate and the first load.
     */
    private void dialog_connection() {
        di = new Dialog(BasketTestList.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button btnretry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = getIntent();
                di.dismiss();
                finish();
                startActivity(in);
            }
        });

        di.setCancelable(false);
        di.show();
    }

}
