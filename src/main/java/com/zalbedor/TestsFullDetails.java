/*
 * Shows one full test's details. onCreate reads the stored credentials and POSTs them with the
 * test_id intent extra through Volley. The JSON reply fills text views, a lesson WebView and the
 * comment arrays. The reply's type_pay and check_do_exam fields decide whether the start button is
 * enabled, relabelled, replaced by a pay button, or held behind a countdown whose finish
 * re-enables it. The comment count and arrays parsed there are read later by the menu badge and
 * the comment dialog, and the pay button calls add_to_basket, which shares the same request queue
 * and dialog_load progress dialog.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TestsFullDetails extends AppCompatActivity {

    /**
     * Shared by both network calls: each call creates a new ProgressDialog after queueing its
     * request, and that request's listeners dismiss it.
     */
    ProgressDialog dialog_load;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    private Button btn_dotest;

    /**
     * Credentials come from the local user row and are posted with every request; type_pay and
     * message hold values from the details reply, and package_id defaults to "0" until a package
     * payment type supplies one.
     */
    private String username, password, user_id, type_pay, t_id, package_id,message;
    TextView textCartItemCount;
    private Dialog di_test_comment;
    ListView list_comment;
    /**
     * Number of comments to show; it is 0 when the server's first comment entry has
     * message_comment "0", and it gates both the badge and the comment dialog.
     */
    private int check_count_comment = 0;
    /**
     * Parallel arrays indexed the same way, one slot per comment, filled only when comments exist
     * and handed to CustomListComment.
     */
    private String[] message_comment, name_comment,date_comment,img_avatar;

    DbHelper mydb;
    private StringRequest request;
    private RequestQueue requestQueue;
    private JSONObject jsonObject;
    private JSONArray jsonArray1,jsonArray_comment;

    public TextView tv_timer;
    CountDownTimer countdowntimer;
    ApiUrl apiUrl = new ApiUrl();
    public Handler mHandler;


    public boolean continue_or_stop;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testfull_details);

        // Forces right-to-left layout on API 17 and later, where View.setLayoutDirection exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        final ActionBar actionBar = getSupportActionBar();

        // Replaces the action bar title with a custom TextView so the title can use the bundled
        // font asset; DISPLAY_SHOW_CUSTOM shows it and the up arrow is enabled separately.
        Typeface myfont = Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansWeb.ttf");
        TextView tv = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        tv.setLayoutParams(lp);
        tv.setText("جزئیات آزمون");
        tv.setTextSize(21);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(myfont);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(tv);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 16 through 20 the queue is built on a HurlStack with TLSSocketFactory; if
        // creating that factory throws, it falls back to a plain HurlStack so requests still go
        // out.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN & android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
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
            requestQueue = Volley.newRequestQueue(this, hurlStack);

        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        //get user information
        mydb = new DbHelper(this);
        // Reads user id, username and password from columns 0, 1 and 2 of the cursor returned by
        // query_user, then closes the cursor.
        Cursor user = mydb.query_user();
        username = user.getString(1);
        password = user.getString(2);
        user_id = user.getString(0);
        user.close();

        t_id = getIntent().getStringExtra("test_id");
        // package_id starts as "0" and is overwritten in the details callback for package
        // purchases; the click listener reads it at click time, so it sends whichever value is
        // current.
        package_id = "0";
        tv_timer = findViewById(R.id.tv_timer);
        btn_dotest = findViewById(R.id.btn_dotest);
        // Starts DoExamFullWeb with the test and package ids; whether the button can be pressed is
        // decided later by the reply.
        btn_dotest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent to_test = new Intent(TestsFullDetails.this,DoExamFullWeb.class);
                to_test.putExtra("test_id",t_id);
                to_test.putExtra("package_id",package_id);
                startActivity(to_test);
            }
        });

        final TextView test_id = findViewById(R.id.re_test_id);
        final TextView test_name = findViewById(R.id.re_title_tname);
        final TextView test_type = findViewById(R.id.re_type_test);
        final TextView grade_test = findViewById(R.id.re_grade);
        final TextView field = findViewById(R.id.re_field);
        final TextView duration_time = findViewById(R.id.re_duration);
        final TextView count_question = findViewById(R.id.re_count_q);
        final TextView test_expire = findViewById(R.id.re_expire);
        final TextView test_price = findViewById(R.id.re_price);
        final TextView test_author = findViewById(R.id.re_author);
        final WebView wb_lesson = findViewById(R.id.wb_lessons);
        final LinearLayout ln_timer = findViewById(R.id.ln_timer);
        // Without a connection nothing is requested and only the retry dialog appears.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_test_full_details, new Response.Listener<String>() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray ("response_tests_details");
                        // ##################### basic Details ####################
                        JSONObject jsonObject = jsonArray1.getJSONObject(0);
                        // The local jsonObject declared just above shadows the field holding the
                        // whole reply, so the comment array further down is read through
                        // TestsFullDetails.this.jsonObject.
                        test_id.setText(jsonObject.getString("test_id"));
                        test_name.setText(jsonObject.getString("test_name"));
                        test_author.setText(jsonObject.getString("test_author"));
                        grade_test.setText(jsonObject.getString("grade"));
                        duration_time.setText(jsonObject.getString("duration") + " دقیقه ");
                        field.setText(jsonObject.getString("field"));
                        count_question.setText(jsonObject.getString("total_question"));
                        test_expire.setText(jsonObject.getString("test_expire"));
                        test_price.setText(jsonObject.getString("test_price") + " تومان ");
                        test_type.setText(jsonObject.getString("test_type"));

                        // type_pay chooses the start button state: "0" disables it and toasts
                        // message, "package" enables it and stores message as package_id, "charge"
                        // and "free" just enable it, "continue" enables it and uses message as its
                        // label, and "buy" hides it and shows the pay button that calls
                        // add_to_basket. Any other value leaves the button as laid out.
                        type_pay = jsonObject.getString("type_pay");
                        message = jsonObject.getString("message");
                        if(type_pay.equals("0")){
                            Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
                            btn_dotest.setEnabled(false);

                        }else if(type_pay.equals("package")){
                            btn_dotest.setEnabled(true);
                            package_id = message;
                        }else if(type_pay.equals("charge") || type_pay.equals("free")){
                            btn_dotest.setEnabled(true);
                        }else if(type_pay.equals("continue")){
                            btn_dotest.setEnabled(true);
                            btn_dotest.setText(message);
                        }else if(type_pay.equals("buy")){
                            btn_dotest.setVisibility(View.GONE);
                            Button btn_pay_test = findViewById(R.id.btn_pay_test);
                            btn_pay_test.setVisibility(View.VISIBLE);
                            btn_pay_test.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    add_to_basket(t_id);
                                }
                            });
                        }

                        // Runs after the type_pay branch, so any check_do_exam other than "true"
                        // overrides the enabling above: the button is disabled, relabelled with
                        // check_do_exam_title, shrunk and tinted.
                        if (!jsonObject.getString("check_do_exam").equals("true")) {
                            btn_dotest.setEnabled(false);
                            btn_dotest.setText(jsonObject.getString("check_do_exam_title"));
                            btn_dotest.setTextSize(13);
                            btn_dotest.setBackgroundColor(Color.parseColor("#FF0066"));
                        }
                        // Only the "expire_date_range" case with status_timer "1" shows a
                        // countdown; timer is in seconds, so "90" runs a 90,000 ms timer whose
                        // finish re-enables the button.
                        if (jsonObject.getString("check_do_exam").equals("expire_date_range") && jsonObject.getString("status_timer").equals("1")) {
                            ln_timer.setVisibility(View.VISIBLE);
                            int t = Integer.parseInt(jsonObject.getString("timer"));
                            long timer = t;
                            timer_test(timer);
                        }

                        // ##################### changes text font  ####################
                        String mimeType = "text/html";
                        // The lessons HTML is wrapped in a page that declares an @font-face from
                        // the app's asset folder, so the WebView renders it in the same font,
                        // right-aligned, with bordered table cells.
                        String encoding = "UTF-8";
                        String htmlText = "<html><head>"
                                + "<style type=\"text/css\">@font-face {font-family: MyFont;"
                                + "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}"
                                + "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}"
                                + "table,th,td {border: 1px solid #cccccc;}" + "td{padding:5px;min-width:140px;}"
                                + "</style></head>"
                                + "<body><div style='text-align:center;'>" + jsonObject.getString("lessons")
                                + "</div></body></html>";
                        // ##################### changes text font  ####################
                        wb_lesson.loadDataWithBaseURL("", htmlText, mimeType, encoding, "");

                        //#################################### Comment Recieve List ###################################

                        jsonArray_comment = TestsFullDetails.this.jsonObject.getJSONArray("response_test_comment");
                        // check_count_comment is set to the array length before the check; a first
                        // entry whose message_comment is "0" means no comments and resets it to 0,
                        // otherwise every entry is copied into the parallel arrays. Example: three
                        // entries give arrays of length 3 and a badge showing 3.
                        check_count_comment = jsonArray_comment.length();
                        JSONObject json = jsonArray_comment.getJSONObject(0);
                        if (!json.getString("message_comment").equals("0")){

                            message_comment = new String[check_count_comment];
                            name_comment = new String[check_count_comment];
                            date_comment = new String[check_count_comment];
                            img_avatar = new String[check_count_comment];
                            for (int i = 0; i < check_count_comment; i++) {
                                JSONObject json1 = jsonArray_comment.getJSONObject(i);
                                message_comment[i] = json1.getString("message_comment");
                                name_comment[i] = json1.getString("name_comment");
                                date_comment[i] = json1.getString("date_comment");
                                img_avatar[i] = json1.getString("img_avatar");

                            }
                        }else {
                            check_count_comment = 0;
                        }
                        // If the menu hasn't been inflated yet, setupBadge does nothing here.
                        setupBadge(check_count_comment);

                    } catch (JSONException e) {
                        // A malformed reply is only logged; fields set before the failing key keep
                        // their values, and the loader is still dismissed below.
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server errors close the loader and offer the same retry dialog as
                    // an offline start.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as form fields of the POST body: the test id from the intent plus the
                    // stored username and password.
                    Map<String, String> params = new HashMap<>();
                    params.put("test_id", t_id);
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            // Volley delivers callbacks on the main thread after onCreate returns, so dialog_load
            // is assigned before either listener dismisses it.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The loader can't be closed by back or outside taps; its negative button opens
            // MainActivity instead.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent main=new Intent(TestsFullDetails.this,MainActivity.class);
                    startActivity(main);
                }
            });

            dialog_load.show();
        }else {
            dialog_connection();
        }

    }
    /**
     * Counts down time seconds, ticking once per second, and keeps the timer in countdowntimer so
     * onDestroy can cancel it.
     */
    public void timer_test(long time){
        long time_left = time;
        countdowntimer =  new CountDownTimer(time_left * 1000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the partial second; the rest splits into hours, minutes
                // and seconds, so 3725 s gives 1, 2 and 5, printed as 01:02:05.
                long seconds = millisUntilFinished / 1000;

                tv_timer.setText(String.format("%02d:%02d:%02d",seconds  / 3600,
                        (seconds % 3600) / 60, (seconds % 60)));
            }

            @Override
            public void onFinish() {
                // On finish the start button is shown, enabled, relabelled and given its normal
                // background, undoing the blocked state set from check_do_exam.
                tv_timer.setText("می توانید در آزمون شرکت کنید");
                btn_dotest.setVisibility(View.VISIBLE);
                btn_dotest.setText("شرکت در آزمون");
                btn_dotest.setEnabled(true);
                btn_dotest.setBackgroundResource(R.drawable.bottom);

            }
        }.start();
    }
    @Override
    protected void onDestroy() {
        // Cancels the countdown so no tick or finish touches the views of a destroyed activity.
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        super.onDestroy();
    }
    // ######################################### Setting Fonts ##################################
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings reach this activity's
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // ##################### Check The Connection ############################
    private boolean isNetworkAvailable() {
        // True only when an active network exists and reports connected; checked before each
        // request.
        connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Non-cancellable dialog whose retry button finishes this activity and starts it again with
     * the same intent, so the test_id extra is kept and onCreate repeats the request.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        final Button btn_try_connection = (Button) this.di.findViewById(R.id.dialogwifi_btnretry);
        btn_try_connection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow acts as back. The comment item shows its dialog and then falls through to
        // the superclass result, since its case has no return.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.btn_test_comment:
                    check_comment();
        }
        return super.onOptionsItemSelected(item);
    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void check_comment() {
        // With no comments only a toast is shown; otherwise a new RTL dialog lists them through
        // CustomListComment, and the close icon cancels it.
        if (check_count_comment > 0){
            di_test_comment = new Dialog(this);
            di_test_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
            di_test_comment.setContentView(R.layout.dialog_comment_test);
            di_test_comment.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            list_comment = (ListView)di_test_comment.findViewById(R.id.list);

            CustomListComment custom = new CustomListComment(TestsFullDetails.this,message_comment,name_comment,date_comment,img_avatar);
            list_comment.setAdapter(custom);
            ImageView img_di_close = (ImageView) di_test_comment.findViewById(R.id.img_di_close);
            img_di_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    di_test_comment.cancel();
                }
            });
            di_test_comment.show();
        }else {
            Toast.makeText(getApplicationContext(), "هیچ دیدگاهی ثبت نشده است.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Adapter over the parallel comment arrays; its item count comes from arr_msg_comment, which
     * is passed to the superclass, so the other arrays need at least that length.
     */
    class CustomListComment extends ArrayAdapter<String> {

        private Activity context;
        private String[] arr_msg_comment;
        private String[] arr_date_comment;
        private String[] arr_name_comment;
        private String[] arr_avatar_comment;

        public CustomListComment(Activity context, String[] arr_msg_comment, String[] arr_name_comment, String[] arr_date_comment, String[] arr_avatar_comment) {
            super(context, R.layout.comment_test, arr_msg_comment);
            this.context = context;
            this.arr_msg_comment = arr_msg_comment;
            this.arr_date_comment = arr_date_comment;
            this.arr_name_comment = arr_name_comment;
            this.arr_avatar_comment = arr_avatar_comment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView;
            // An entry equal to "notfoundmessage" is drawn with the empty-list layout and fixed
            // text instead of a comment row.
            if (arr_msg_comment[position].equals("notfoundmessage")) {
                rowView = inflater.inflate(R.layout.not_found_list, null, true);
                TextView messagebody = (TextView) rowView.findViewById(R.id.message_body);
                messagebody.setText("دیدگاهی ثبت نشده است.");

            } else {
                rowView = inflater.inflate(R.layout.comment_test, null, true);
                TextView messagebody = (TextView) rowView.findViewById(R.id.message_body);
                TextView name = (TextView) rowView.findViewById(R.id.name);
                TextView created_time = (TextView) rowView.findViewById(R.id.date_comment);
                ImageView avatar = (ImageView) rowView.findViewById(R.id.avatar);
                // Comment text is parsed as HTML, and Picasso loads the avatar asynchronously from
                // the URL string.
                messagebody.setText(Html.fromHtml(arr_msg_comment[position]));
                created_time.setText(arr_date_comment[position]);
                name.setText(arr_name_comment[position]);
                Picasso.with(TestsFullDetails.this).load(arr_avatar_comment[position]).into(avatar);

            }


            return rowView;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_test_details, menu);
        final MenuItem menuItem = menu.findItem(R.id.btn_test_comment);
        // The comment item uses a custom action view holding the badge; such a view doesn't route
        // taps to onOptionsItemSelected by itself, so its click listener forwards them.
        View actionView = MenuItemCompat.getActionView(menuItem);
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);
        // The badge stays hidden while check_count_comment is 0.
        if (check_count_comment == 0){
            textCartItemCount.setVisibility(View.GONE);
        }
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        return true;
    }
    /**
     * Hides the badge for zero and otherwise shows the count capped at 99, so 150 comments display
     * as 99; does nothing until onCreateOptionsMenu has found the badge view.
     */
    private void setupBadge(int mCartItemCount) {

        if (textCartItemCount != null) {
            if (mCartItemCount == 0) {
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                }
            } else {
                textCartItemCount.setText(String.valueOf(Math.min(mCartItemCount, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * Posts the test as a basket order of type test_full with the stored credentials; method 1 is
     * Volley's POST.
     */
    public void add_to_basket(final String test_id) {
        if (isNetworkAvailable()) {
            request = new StringRequest(1, apiUrl.url_pay_into_basket, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // The server's message is toasted in both cases; only success "true" opens
                        // Payment with gototab set to "tab1".
                        if  (jsonObj.getString("success").equals("true")) {
                            Toast.makeText(getApplicationContext(),jsonObj.getString("message"), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), Payment.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("gototab", "tab1");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(),jsonObj.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Dismissed after handling, including when the reply fails to parse.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("order_id", test_id);
                    params.put("type", "test_full");
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            requestQueue.add(request);
            // Each call makes a new loader and stores it in dialog_load; its cancel button only
            // dismisses it.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بررسی اطلاعات");
            dialog_load.setCancelable(false);
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "لغو ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        } else {
            // اگر اینترنت کاربر قطع باشد به این قسمت منتقل میشوید
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.",Toast.LENGTH_LONG).show();
        }
    }

}
