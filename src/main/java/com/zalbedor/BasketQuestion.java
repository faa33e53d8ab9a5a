/*
 * Shows the questions in a user's basket for one test and lets the user answer, like or delete
 * each one through a remote API. onCreate reads the stored credentials and the test id from the
 * launching intent, then posts them with Volley and fills parallel per-question arrays from the
 * JSON reply. Each list row is built by the inner adapter from those arrays, and its buttons call
 * like_question, the delete request, or dialog_do_exam, which loads one question and hands a
 * chosen option to send_answer. All requests share one RequestQueue and the request field, and the
 * progress dialog field is replaced by whichever request started last.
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
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BasketQuestion extends AppCompatActivity {
    /**
     * Both network fields are rewritten on every isNetworkAvailable call, so they only describe
     * the last check.
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * Progress dialog of the latest onCreate, like or answer request; each of those replaces it
     * before showing, and its response listener dismisses whichever instance is current.
     */
    private AlertDialog dialog_load;
    /**
     * di is the retry dialog from dialog_connection; di_do_exam is the question dialog, which
     * send_answer cancels after a recognised result.
     */
    private Dialog di,di_do_exam;
    private JSONObject jsonObject;
    private JSONArray jsonArray1,jsonArray2;

    /**
     * Holds the endpoint URLs used by every request here.
     */
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Built once in onCreate with the stack for the running API level and reused for all later
     * requests.
     */
    private RequestQueue requestQueue;
    /**
     * Reassigned by each request builder; only the newest request is kept here, while earlier ones
     * stay in the queue.
     */
    private StringRequest request;
    public Handler mHandler;

    /**
     * Credentials come from the local database in onCreate and are sent with every request;
     * test_id and title_test come from the launching intent.
     */
    private String title_test,username,password,test_id;
    /**
     * The six per-question arrays are parallel: index i in each describes the same question, in
     * server order. arr_options starts as a, b, c, d and is replaced by the server's option list
     * when a question loads.
     */
    private String[] basket_id,q_id,check_time,title_type,type_q,like_q,arr_options = {"a","b","c","d"};
    ListView listView;
    public boolean continue_or_stop;
    /**
     * Placeholder adapter over the empty items list, shown until the first response swaps in
     * CustomListt.
     */
    ArrayAdapter<String> adapter;
    DbHelper mydb;
    ArrayList<String> items;
    List<String> arr;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_basket_main);

        // Forces right-to-left layout for the whole window to match the Persian text.
        getWindow().
                getDecorView().
                setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar actionBar = getSupportActionBar();


        // Android 4.1 - 4.4 need an explicit TLS socket factory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Any failure while building the custom socket factory falls back to a default
            // HurlStack, so a queue is always created.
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

            // The cast selects the newRequestQueue overload that takes an HTTP stack.
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        }  else {
            requestQueue = Volley.newRequestQueue(this);
        }


        listView = (ListView) findViewById(R.id.list);
        items = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(BasketQuestion.this,R.layout.list_basket_question,R.id.tv_qid,items);
        listView.setAdapter(adapter);

        mydb = new DbHelper(this);
        // Column 1 of the returned row is used as the username and column 2 as the password.
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();
        // Both extras may be null if the caller did not set them; test_id is posted as is.
        test_id = getIntent().getStringExtra("test_id");
        title_test = getIntent().getStringExtra("title_test");

        Typeface typeface=Typeface.createFromAsset(getAssets(),"fonts/IRANSansWeb.ttf");
        // The action bar title is a custom TextView so it can use the bundled Persian font and
        // white colour.
        TextView text = new TextView(getApplicationContext());
        text.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setText("آزمون : "+title_test);
        text.setTextSize(14);
        text.setTextColor(Color.WHITE);
        text.setTypeface(typeface);
        // Showing only the custom view hides the default title; the up arrow is enabled separately
        // and handled in onOptionsItemSelected.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(text);
        actionBar.setDisplayHomeAsUpEnabled(true);


        if (isNetworkAvailable()) {

            // Posts username, password and test_id and expects an object holding the array
            // response_basket_question.
            request = new StringRequest(Request.Method.POST, apiUrl.url_basket_question,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                            try {
                                jsonObject = new JSONObject(response);
                                jsonArray1 = jsonObject.getJSONArray("response_basket_question");
                                int length = jsonArray1.length();

                                // A first element whose basket_id is "false" marks an empty
                                // basket. An empty array makes getJSONObject(0) throw
                                // JSONException, which goes to the catch and its toast instead.
                                if (!jsonArray1.getJSONObject(0).getString("basket_id").equals("false"))
                                {

                                    basket_id = new String[length];
                                    q_id = new String[length];
                                    check_time = new String[length];
                                    title_type = new String[length];
                                    type_q = new String[length];
                                    like_q = new String[length];

                                    // Copies each element into the parallel arrays at the same
                                    // index, e.g. element 2 fills basket_id[2], q_id[2] and
                                    // like_q[2].
                                    for (int i=0; i<length; i++){
                                        JSONObject object = jsonArray1.getJSONObject(i);
                                        basket_id[i] = object.getString("basket_id");
                                        q_id[i] = object.getString("question_id");
                                        check_time[i] = object.getString("check_time");
                                        title_type[i] = object.getString("title_type_q");
                                        type_q[i] = object.getString("type_q");
                                        like_q[i] = object.getString("like_q");

                                        // The adapter keeps references to the arrays filled in
                                        // this loop, so rows read whatever values have been
                                        // written so far.
                                        BasketQuestion.CustomListt customListt = new BasketQuestion.CustomListt
                                                (BasketQuestion.this,basket_id,q_id,check_time,title_type,like_q);
                                        listView.setAdapter(customListt);

                                    }
                                }else {
                                    // The not-found dialog cannot be cancelled; its one button
                                    // opens MainActivity.
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(BasketQuestion.this);
                                    alert.setCancelable(false);
                                    alert.setMessage("هیچ آزمونی با مشخصات ارسال شده پیدا نشد.");
                                    alert.setPositiveButton("بازگشت", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            startActivity(new Intent(getApplicationContext(), MainActivity.class));

                                        }
                                    });
                                    alert.show();
                                }

                            }catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(),"درخواست معتبر نمی باشد.",Toast.LENGTH_LONG).show();
                            }



                            // Runs after success, empty basket and parse failure alike, so the
                            // progress dialog always closes once a reply arrives.
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error closes the progress dialog and offers the retry
                    // dialog, which restarts this activity.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("username",username);
                    params.put("password",password);
                    params.put("test_id",test_id);
                    return params;
                }
            };


            // 900000 ms is a 15-minute socket timeout with one retry; with a backoff multiplier of
            // 1 Volley doubles the timeout for the retry, to 1,800,000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    900000,
                    1,
                    (float) 1));
            requestQueue.add(request);


            // The dialog is created after the request is queued; this works because Volley
            // delivers the response on the main thread, which is still busy inside onCreate until
            // this method returns.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button opens BasketTestList without finishing this activity or cancelling
            // the queued request.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE,"بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    Intent intent = new Intent(BasketQuestion.this,BasketTestList.class);
                    startActivity(intent);

                }
            });
            dialog_load.show();


        }else {
            dialog_connection();
        }

    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

            // The action bar up arrow, enabled in onCreate, acts like the system back key.
            if (id == android.R.id.home) {

                onBackPressed();

                return true;
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its configured fonts to views inflated
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns true only when there is an active network and it reports connected; it does not
     * check that the server is reachable.
     */
    private boolean isNetworkAvailable() {
        connectivityManager =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Non-cancellable dialog whose only way out is its retry button.
     */
    private void dialog_connection(){

        di=new Dialog(BasketQuestion.this);

        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_ok = (Button)di.findViewById(R.id.dialogwifi_btnretry);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Retry reuses the current intent, so the restarted activity gets the same test_id
                // and title_test extras and runs onCreate again.
                Intent intent = getIntent();
                di.dismiss();
                finish();
                startActivity(intent);

            }
        });
        di.setCancelable(false);
        di.show();

    }



    /**
     * Toggles the favourite state of one question on the server and updates the given row button
     * from the reply; qid and type_q come from the row's arrays.
     */
    public void like_question(final Button btn_like, final String qid, final String type_q){
        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_like_dislike,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {


                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // On "true" the server message is shown in a dialog and the "like"
                                // field decides the button: "like" shows the remove label with the
                                // heart icon, any other value shows the add label with no icon.
                                if (jsonObject.getString("success").equals("true")) {

                                    final androidx.appcompat.app.AlertDialog dlg_error_like = new androidx.appcompat.app.AlertDialog.Builder(BasketQuestion.this).create();


                                    dlg_error_like.setMessage(jsonObject.getString("message"));
                                    dlg_error_like.setCancelable(false);
                                    dlg_error_like.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dlg_error_like.dismiss();
                                        }
                                    });
                                    dlg_error_like.show();


                                    // The button follows the server's reply rather than flipping
                                    // its current state, so repeated taps stay in step with the
                                    // server.
                                    if (jsonObject.getString("like").equals("like")) {

                                        btn_like.setText("حذف از علاقه مندی");

                                        Drawable drawable = getResources().getDrawable(R.drawable.icon_heart);
                                        btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);


                                    } else {

                                        btn_like.setText("افزودن به علاقه مندی");
                                        btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                                    }


                                } else {
                                    // When success is not "true", the server's message is shown as
                                    // a toast and the button is left as it was.
                                    Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Closes the dialog created below for this request; it is reached
                            // after parse failures too.
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError{
                    // typeq is the question's type_q value from the basket list.
                    Map<String, String> params = new HashMap<>();

                    params.put("username",username);
                    params.put("password",password);
                    params.put("qid",qid);
                    params.put("typeq",type_q);

                    return params;
                }
            };

            requestQueue.add(request);


            // Cancel only hides the progress dialog; the request still runs and its reply still
            // updates the button.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE,"لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog_load.dismiss();

                }
            });
            dialog_load.show();


        }else {
            dialog_connection();
        }
    }



    /**
     * Row adapter over the parallel arrays; the String array passed to super only gives the row
     * count, and getView reads every text from the stored arrays by position.
     */
    class CustomListt extends ArrayAdapter<String> {

        private Activity context;
        private String[] arr_basket_id,arr_q_id,arr_check_time,arr_title_type_q,arr_like_q;



        public CustomListt(Activity context, String[] arr_basket_id, String[] arr_q_id,String[] arr_check_time
                ,String[] arr_title_type_q,String[] arr_like_q) {
            // arr_basket_id sets the number of rows, so every other array must be at least as
            // long.
            super(context, R.layout.list_basket_question, arr_basket_id);

            this.context = context;

            this.arr_basket_id = arr_basket_id;

            this.arr_q_id = arr_q_id;

            this.arr_check_time = arr_check_time;

            this.arr_title_type_q = arr_title_type_q;

            this.arr_like_q = arr_like_q;

        }

        /**
         * Inflates a new row on every call instead of reusing view. Changes that responses make to
         * a row (hidden buttons, new labels) live only on that view, because the arrays are never
         * updated.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater=context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.list_basket_question, null, true);

            final Button btn_answer = (Button)listViewItem.findViewById(R.id.btn_answer);
            final Button btn_delete = (Button)listViewItem.findViewById(R.id.btn_delete);
            final Button btn_like = (Button)listViewItem.findViewById(R.id.btn_like);
            TextView qid = (TextView) listViewItem.findViewById(R.id.tv_qid);
            final TextView tv_type_q = (TextView) listViewItem.findViewById(R.id.tv_type_q);

            // check_time "false" means no wait is pending, so the question type is shown; any
            // other value is shown as is on the accent background.
            if (arr_check_time[position].equals("false")){

                tv_type_q.setText("نوع سوال : " + arr_title_type_q[position]);

            }else{

                tv_type_q.setText(arr_check_time[position]);
                tv_type_q.setBackgroundResource(R.color.colorAccent);
                tv_type_q.setTextColor(Color.parseColor("#FFFFFF"));
            }



            qid.setText("کد سوال : " + arr_q_id[position]);

            // like_q "0" means not in favourites; any other value shows the remove label and the
            // heart icon.
            if (arr_like_q[position].equals("0")){

                btn_like.setText("افزودن به علاقه مندی");
                btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }else{
                btn_like.setText("حذف از علاقه مندی");
                btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_heart), null);

            }

            btn_answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Passes the outer basket_id array and this row's views so a correct answer
                    // can update the row in place.
                    dialog_do_exam(basket_id[position] , position ,btn_answer ,btn_delete,tv_type_q);


                }
            });

            btn_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The type is read from the outer type_q array, which the adapter does not
                    // hold itself; it lines up with arr_q_id by index.
                    like_question(btn_like ,arr_q_id[position] ,type_q[position]);


                }
            });

            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(BasketQuestion.this);
                    dialog.setMessage("آیا این سوال را حذف می کنید؟");
                    dialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {


                            // The delete request is built only after the user confirms with the
                            // positive button.
                            if(isNetworkAvailable()) {

                                request = new StringRequest(Request.Method.POST, apiUrl.url_basket_delete_question,
                                        new Response.Listener<String>() {

                                            @Override
                                            public void onResponse(String response) {

                                                try {
                                                    JSONObject jsonObject2 = new JSONObject(response);

                                                    // On "true" the row is marked deleted and its answer
                                                    // and delete buttons are hidden; the list itself
                                                    // keeps the row.
                                                    if (jsonObject2.getString("success").equals("true")) {

                                                        btn_answer.setVisibility(View.INVISIBLE);
                                                        btn_delete.setVisibility(View.INVISIBLE);
                                                        tv_type_q.setText("این سوال حذف شد");
                                                        tv_type_q.setBackgroundResource(R.color.colorAccent);
                                                        tv_type_q.setTextColor(Color.parseColor("#FFFFFF"));


                                                    } else {
                                                        // This dialog is the confirmation dialog passed to
                                                        // onClick.
                                                        dialog.dismiss();
                                                        Toast.makeText(getApplicationContext(),"درخواست شما معتبر نمی باشد",Toast.LENGTH_LONG).show();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                    }
                                }) {

                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<>();

                                        params.put("username", username);
                                        params.put("password", password);

                                        // Deletion is keyed by the basket entry id, not the
                                        // question id.
                                        params.put("basket_id", basket_id[position]);

                                        return params;
                                    }
                                };

                                requestQueue.add(request);


                            }else{
                                Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();

                            }


                        }
                    });
                    dialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog Alertdialog = dialog.create();
                    Alertdialog.show();
                }
            });

            return listViewItem;
        }
    }




    /**
     * Opens the question dialog for one basket entry, fetches its text and four answers, and wires
     * each radio button to send_answer. The remaining arguments are the row's answer button,
     * delete button and status label, passed on so send_answer can update that row.
     */
    private void dialog_do_exam(final String basket_id,final Integer item_lv, final Button tv_ans ,final Button tv_del ,final TextView tv_title){

        di_do_exam=new Dialog(BasketQuestion.this);

        di_do_exam.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_do_exam.setContentView(R.layout.dialog_do_exam_basket);
        ImageView img_btn_ok_close = (ImageView)di_do_exam.findViewById(R.id.img_di_close);

        final LinearLayout lnl_box_load = (LinearLayout)di_do_exam.findViewById(R.id.lnl_box_load);
        final WebView text_question = (WebView) di_do_exam.findViewById(R.id.wb_question);

        final WebView a_answer = (WebView) di_do_exam.findViewById(R.id.wb_a_answer);
        final WebView b_answer = (WebView) di_do_exam.findViewById(R.id.wb_b_answer);
        final WebView c_answer = (WebView) di_do_exam.findViewById(R.id.wb_c_answer);
        final WebView d_answer = (WebView) di_do_exam.findViewById(R.id.wb_d_answer);

        text_question.getSettings().setJavaScriptEnabled(true);
        a_answer.getSettings().setJavaScriptEnabled(true);
        b_answer.getSettings().setJavaScriptEnabled(true);
        c_answer.getSettings().setJavaScriptEnabled(true);
        d_answer.getSettings().setJavaScriptEnabled(true);

        // Each listener reads arr_options when clicked, not now, so it sends the option list the
        // server returned for this question. With options "c,a,d,b", tapping the first radio
        // button sends "c".
        final RadioButton a_option = (RadioButton) di_do_exam.findViewById(R.id.option_a);
        final RadioButton b_option = (RadioButton) di_do_exam.findViewById(R.id.option_b);
        final RadioButton c_option = (RadioButton) di_do_exam.findViewById(R.id.option_c);
        final RadioButton d_option = (RadioButton) di_do_exam.findViewById(R.id.option_d);

        a_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_answer(arr_options[0] , basket_id , item_lv ,tv_ans,tv_del,tv_title);
            }
        });
        b_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_answer(arr_options[1] , basket_id , item_lv ,tv_ans,tv_del,tv_title);
            }
        });
        c_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_answer(arr_options[2] , basket_id , item_lv ,tv_ans,tv_del,tv_title);
            }
        });
        d_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_answer(arr_options[3] , basket_id , item_lv ,tv_ans,tv_del,tv_title);
            }
        });


        // The request runs in the background while the dialog is shown further down, so the
        // loading box stays visible until the reply collapses it.
        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_basket_doexam,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                            try {
                                jsonObject = new JSONObject(response);
                                JSONObject object = jsonObject.getJSONArray("response_doexam_basket").getJSONObject(0);

                                if (object.getString("success").equals("true")) {

                                    LinearLayout.LayoutParams params =
                                            (LinearLayout.LayoutParams) lnl_box_load.getLayoutParams();
                                    // A height of 0 hides the loading box once content is
                                    // available.
                                    params.height = 0;

                                    String text_q = object.getString("text_q");
                                    String a_ans = object.getString("a_answer");
                                    String b_ans = object.getString("b_answer");
                                    String c_ans = object.getString("c_answer");
                                    String d_ans = object.getString("d_answer");
                                    String options = object.getString("options");


                                    // split(",") turns e.g. "a,b,c,d" into four tokens in the
                                    // order radio buttons a to d use them.
                                    arr_options = options.split(",");


                                    String text = text_q;
                                    String startTag = "<html><head>" +
                                            "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body" +
                                            ",p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>";
                                    String endTag = "</body></html>";

                                    text = startTag + text + endTag;

                                    // An empty base URL is passed with the data, and the content
                                    // is rendered as UTF-8 HTML.
                                    text_question.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");



                                    text = a_ans;
                                    startTag = "<html><head>" +
                                            "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body" +
                                            ",p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>";
                                    endTag="</body></html>";

                                    text = startTag + text + endTag;

                                    a_answer.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");



                                    text = b_ans;
                                    startTag = "<html><head>" +
                                            "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body" +
                                            ",p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>";
                                    endTag="</body></html>";

                                    text = startTag + text + endTag;

                                    b_answer.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");



                                    text = c_ans;
                                    startTag = "<html><head>" +
                                            "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body" +
                                            ",p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>";
                                    endTag="</body></html>";

                                    text = startTag + text + endTag;

                                    c_answer.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");



                                    text = d_ans;
                                    startTag = "<html><head>" +
                                            "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body" +
                                            ",p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>";
                                    endTag="</body></html>";

                                    text = startTag + text + endTag;

                                    d_answer.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");



                                    // "success" enables answering; any other value disables all
                                    // four options and is itself shown as the toast, so the server
                                    // can explain why.
                                    if (object.getString("check_answer").equals("success")){

                                        a_option.setEnabled(true);
                                        b_option.setEnabled(true);
                                        c_option.setEnabled(true);
                                        d_option.setEnabled(true);

                                    }else{


                                        a_option.setEnabled(false);
                                        b_option.setEnabled(false);
                                        c_option.setEnabled(false);
                                        d_option.setEnabled(false);

                                        Toast.makeText(getApplicationContext(),object.getString("check_answer"),Toast.LENGTH_LONG).show();

                                    }


                                }else{
                                    // A success value other than "true" keeps the dialog open with
                                    // the loading box still showing.
                                    Toast.makeText(getApplicationContext(),"درخواست معتبر نمی باشد.",Toast.LENGTH_LONG).show();
                                }

                            }catch (JSONException e) {
                                e.printStackTrace();
                            }



                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A request error closes the question dialog, since there is nothing to show
                    // in it.
                    di_do_exam.dismiss();
                    Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    params.put("username",username);
                    params.put("password",password);
                    params.put("basket_id",basket_id);

                    return params;
                }
            };

            requestQueue.add(request);

        }else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
        }


        img_btn_ok_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_do_exam.dismiss();
            }
        });

        // The dialog is shown at once, before the reply, and can be closed by back or the close
        // image at any time.
        di_do_exam.setCancelable(true);
        di_do_exam.show();


    }



    /**
     * Sends the chosen option for one basket entry and updates the row from the result. The view
     * parameters are typed TextView, so the row's Buttons can be passed here.
     */
    public void send_answer(final String answer , final String basket_id , final Integer item_lv ,final TextView tv_ans ,final TextView tv_del ,final TextView tv_title){

        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_basket_answer,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {


                            try {
                                JSONObject object = new JSONObject(response);

                                // "success" marks the row answered in green, hides its answer and
                                // delete buttons and closes the question dialog.
                                if (object.getString("success").equals("success")){


                                    tv_ans.setVisibility(View.INVISIBLE);
                                    tv_del.setVisibility(View.INVISIBLE);
                                    tv_title.setText("پاسخ داده شد");
                                    tv_title.setBackgroundResource(R.color.greenlight);
                                    tv_title.setTextColor(Color.parseColor("#FFFFFF"));
                                    di_do_exam.cancel();


                                }else if (object.getString("success").equals("wrong")){

                                    tv_title.setText("2 دقیقه دیگر تلاش کنید");
                                    tv_title.setBackgroundResource(R.color.colorAccent);
                                    tv_title.setTextColor(Color.parseColor("#FFFFFF"));
                                    Toast.makeText(getApplicationContext(), "پاسخ شما اشتباه می باشد.", Toast.LENGTH_LONG).show();
                                    di_do_exam.cancel();


                                }else {

                                    // Any other result keeps the question dialog open and shows
                                    // the server's message.
                                    Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_LONG).show();

                                }

                            }catch (JSONException e) {
                                e.printStackTrace();
                            }



                            // Like the other response listeners, it closes the current progress
                            // dialog after every handled reply, including parse failures.
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    params.put("username",username);
                    params.put("password",password);
                    params.put("answer",answer);
                    params.put("basket_id",basket_id);

                    return params;
                }
            };

            requestQueue.add(request);


            // The progress dialog opens on top of the question dialog; its cancel button hides
            // only the progress dialog, and the answer request keeps running.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال ثبت پاسخ ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE,"لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog_load.dismiss();

                }
            });
            dialog_load.show();


        }else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
        }
    }


}
