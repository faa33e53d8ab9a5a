/*
 * Shows one test's details fetched from the server and lets the user start the test, pay for it,
 * open its textbook file or read its comments. onCreate reads the stored credentials from the
 * local database and posts them with the test id from the launching intent. The response listener
 * fills the labels and sets the start button's state from the type_pay and check_do_exam fields.
 * The same response may start a countdown that re-enables the button when it ends, and fills
 * parallel comment arrays whose count drives the menu badge and the comment dialog.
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
import android.net.Uri;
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
import com.android.volley.toolbox.HttpStack;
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

public class TestsDetails extends AppCompatActivity{
    private RequestQueue requestQueue;
    private StringRequest request;
    /**
     * Kept from the last details response; jsonArray_comment holds the raw comment entries that
     * are copied into the four parallel arrays below.
     */
    private JSONArray jsonArray1,jsonArray_comment;
    private JSONObject jsonObject;
    /**
     * Parallel arrays: index i of each holds one comment's text, author, date and avatar URL. When
     * comments are read, all four get length check_count_comment; they stay null until then.
     */
    private String[] message_comment,name_comment,date_comment,img_avatar;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Credentials come from the local user row in onCreate and are sent with every request. t_id
     * comes from the intent extra test_id; type_pay and message are set by the details response.
     */
    private String username,password,user_id,t_id,type_pay,message;
    private Button btn_dotest,btn_show_textbook;
    private Dialog di,di_test_comment;
    public TextView tv_timer;
    CountDownTimer countdowntimer;
    public boolean continue_or_stop;
    public Handler mHandler;
    ProgressDialog dialog_load;
    DbHelper mydb;
    /**
     * Comment count from the last response. It is zero before the response arrives or when the
     * first entry marks no comments. The badge, onCreateOptionsMenu and check_comment all read it.
     */
    private int check_count_comment=0;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    ListView list_comment;
    /**
     * Sent to DoExamWeb as package_id. It stays "0" unless the response's type_pay is package, in
     * which case it becomes that response's message value.
     */
    private String package_id="0";
    /**
     * Badge inside the comment menu item's action view. It is null until onCreateOptionsMenu runs,
     * which is why setupBadge checks it before use.
     */
    TextView textCartItemCount;
    /**
     * Builds the screen, then requests the details. The queue must exist before a request is
     * added, and the credentials must be read before Volley calls getParams when it sends. With no
     * network only the retry dialog appears and nothing is requested.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_details);
        // Forces right-to-left layout for the whole window on API 17 and later, where
        // setLayoutDirection exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        //code custom actionbar
        ActionBar actionBar = getSupportActionBar();
        // The title is a plain TextView set as the action bar's custom view, so
        // DISPLAY_SHOW_CUSTOM alone replaces the default title; the home flag is added afterwards.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(),"fonts/IRANSansWeb.ttf");
        TextView tv = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setText("جزئیات آزمون");
        tv.setTextSize(21);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(myTypeface);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(tv);
        //end
        actionBar.setDisplayHomeAsUpEnabled(true); //show back btn

        //code support ssl libre
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // On API 16 to 19 the queue is built on a HurlStack with a TLSSocketFactory. If
                // that constructor throws either checked exception, a default HurlStack is used
                // instead, so the queue is created in every case.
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
                requestQueue = Volley.newRequestQueue(this,(HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }
        //end

        mydb = new DbHelper(this);
        // Reads the stored user row: column 0 is the user id, 1 the username and 2 the password.
        // The cursor is read without moving it, so query_user must return it already positioned on
        // a row.
        Cursor rs=mydb.query_user();
        username = rs.getString(1);
        password = rs.getString(2);
        user_id = rs.getString(0);
        rs.close();

        // The test id from the launching intent is sent in the details request, passed to
        // DoExamWeb and used as order_id when paying.
        t_id=getIntent().getStringExtra("test_id");
        tv_timer=(TextView)findViewById(R.id.tv_timer);
        btn_dotest=(Button)findViewById(R.id.btn_dotest);
        btn_show_textbook=(Button)findViewById(R.id.btn_textbook);

        // package_id is read at click time, so a click after the response carries the value the
        // package branch stored.
        btn_dotest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(TestsDetails.this,DoExamWeb.class);
                intent.putExtra("test_id",t_id);
                intent.putExtra("package_id",package_id);
                startActivity(intent);
            }
        });

        final TextView test_id=(TextView)findViewById(R.id.re_test_id);
        final TextView test_name=(TextView)findViewById(R.id.re_title_tname);
        final TextView test_type=(TextView)findViewById(R.id.re_type_test);
        final TextView lesson=(TextView)findViewById(R.id.re_lesson);
        final TextView grade_test=(TextView)findViewById(R.id.re_grade);
        final TextView field=(TextView)findViewById(R.id.re_field);
        final TextView season_test=(TextView)findViewById(R.id.re_season);
        final TextView subject_test=(TextView)findViewById(R.id.re_subject);
        final TextView duration_time=(TextView)findViewById(R.id.re_duration);
        final TextView count_question=(TextView)findViewById(R.id.re_count_q);
        final TextView test_expire=(TextView)findViewById(R.id.re_expire);
        final TextView test_price=(TextView)findViewById(R.id.re_price);
        final TextView test_author=(TextView)findViewById(R.id.re_author);
        final LinearLayout ln_timer=(LinearLayout)findViewById(R.id.ln_timer);


        if (isNetworkAvailable()==true) {
            // Posts test_id and the credentials. Only the first object of response_tests_details
            // fills the labels; response_test_comment supplies the comments.
            request = new StringRequest(Request.Method.POST,apiUrl.url_test_details, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);

                        jsonArray1=jsonObject.getJSONArray("response_tests_details");
                        JSONObject jo=jsonArray1.getJSONObject(0);
                        test_id.setText(jo.getString("test_id"));
                        test_name.setText(jo.getString("test_name"));
                        test_author.setText(jo.getString("test_author"));
                        lesson.setText(jo.getString("lesson"));
                        grade_test.setText(jo.getString("grade"));
                        season_test.setText(jo.getString("season"));
                        subject_test.setText(jo.getString("subject"));
                        duration_time.setText(jo.getString("duration")+" دقیقه ");
                        field.setText(jo.getString("field"));
                        count_question.setText(jo.getString("count_question"));
                        test_expire.setText(jo.getString("test_expire"));
                        test_price.setText(jo.getString("test_price")+" تومان ");
                        test_type.setText(jo.getString("test_type"));


                        // type_pay sets the start button's state. 0 disables it and shows message
                        // as its label; package enables it and keeps message as the package id.
                        // Charge and free enable it; continue enables it with message as the
                        // label; buy hides it and shows the pay button. Any other value leaves the
                        // button as the layout defines it.
                        type_pay=jo.getString("type_pay");
                        message=jo.getString("message");
                        if (type_pay.equals("0"))
                        {
                            btn_dotest.setEnabled(false); //disable btn
                            btn_dotest.setText(message);
                            btn_dotest.setTextSize(13);
                            btn_dotest.setBackgroundResource(R.drawable.bottom1);
                        }
                        else if (type_pay.equals("package"))
                        {
                            btn_dotest.setEnabled(true);
                            package_id=message;
                        }
                        else if (type_pay.equals("charge") || type_pay.equals("free") ){
                            btn_dotest.setEnabled(true);
                        }
                        else if (type_pay.equals("continue"))
                        {
                            btn_dotest.setEnabled(true);
                            btn_dotest.setText(message);
                        }
                        else if (type_pay.equals("buy"))
                        {
                            btn_dotest.setVisibility(View.GONE);
                            Button btn_pay = (Button)findViewById(R.id.btn_pay_test);
                            btn_pay.setVisibility(View.VISIBLE);
                            //click pay
                            btn_pay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    add_to_basket(t_id);
                                }
                            });
                        }
                        // This runs after the type_pay branch, so any check_do_exam other than the
                        // string true disables the button even when type_pay enabled it, and
                        // labels it with check_do_exam_title.
                        if (!jo.getString("check_do_exam").equals("true"))
                        {
                            btn_dotest.setEnabled(false); //disable btn
                            btn_dotest.setText(jo.getString("check_do_exam_title"));
                            btn_dotest.setTextSize(13);
                            btn_dotest.setBackgroundResource(R.drawable.bottom1);
                        }
                        // The countdown starts only when check_do_exam is expire_date_range and
                        // status_timer is 1. Because that value is not true, the button was just
                        // disabled above, and the countdown's onFinish turns it back on.
                        if (jo.getString("check_do_exam").equals("expire_date_range") && jo.getString("status_timer").equals("1")) //check timer
                        {
                            ln_timer.setVisibility(View.VISIBLE);
                            // timer is a count of seconds parsed as an int and widened to long;
                            // timer_test multiplies it by 1000 in long arithmetic.
                            long timer_test =Integer.parseInt(jo.getString("timer"));//Integer . parseInt for long timer
                            timer_test(timer_test);
                        }

                        // The textbook button appears only when textbook_file_name is not n and
                        // type_pay is charge, free or package. The source and name are captured as
                        // finals for the click handler.
                        if (!jo.getString("textbook_file_name").equals("n") && (type_pay.equals("charge") || type_pay.equals("free") || type_pay.equals("package") )) {//for show file textbook
                            final String file_demo_src = jo.getString("textbook_file_src");
                            final String file_demo_name = jo.getString("textbook_file_name");
                            btn_show_textbook.setVisibility(View.VISIBLE);
                            btn_show_textbook.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TestsDetails.this, Pdf.class);
                                    intent.putExtra("textbook_file_src", file_demo_src);
                                    intent.putExtra("textbook_file_demo_name", file_demo_name);
                                    intent.putExtra("type_show", "test");
                                    startActivity(intent);
                                }
                            });
                        }

                        // The first entry's message_comment equal to 0 is treated as no comments
                        // and resets the count to zero. Otherwise every entry is copied by index:
                        // three entries give arrays of length 3 and a badge of 3.
                        jsonArray_comment=jsonObject.getJSONArray("response_test_comment");
                        check_count_comment=jsonArray_comment.length();
                        JSONObject jo_comment=jsonArray_comment.getJSONObject(0);
                        if (!jo_comment.getString("message_comment").equals("0")){
                            message_comment=new String[check_count_comment];
                            name_comment=new String[check_count_comment];
                            date_comment=new String[check_count_comment];
                            img_avatar=new String[check_count_comment];
                            for (int count_comment=0; count_comment<check_count_comment; count_comment++) {

                                JSONObject jo_c=jsonArray_comment.getJSONObject(count_comment);
                                message_comment[count_comment]=jo_c.getString("message_comment");
                                name_comment[count_comment]=jo_c.getString("name_comment");
                                date_comment[count_comment]=jo_c.getString("date_comment");
                                img_avatar[count_comment]=jo_c.getString("img_avatar");
                            }
                        }
                        else
                            check_count_comment=0;

                        // This runs after the arrays are filled, so the badge and check_comment
                        // agree on the count. A JSONException anywhere above skips to the catch,
                        // leaving fields as set so far, but the loading dialog is still dismissed
                        // after it.
                        setupBadge(check_count_comment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or server error the loading dialog closes, and the retry dialog
                    // offers to restart the activity.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this when it sends the request, so the field values are read at
                    // that moment, not when the request object was built.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("test_id", t_id);
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            // The request is queued before dialog_load is created below. Volley delivers responses
            // on the main thread, which is still running onCreate, so dialog_load is assigned
            // before either listener can call dismiss.
            requestQueue.add(request);

            //show dialog loading
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The dialog cannot be cancelled by back or touch. Its negative button opens
            // MainActivity without finishing this activity.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent1 = new Intent(TestsDetails.this,MainActivity.class);
                            startActivity(intent1);
                        }
                    });
            dialog_load.show();
        }else {
            dialog_connection();
        }

    }
    //add to basket do payment
    public void add_to_basket(final String test_id) {

        // Posts the test id as order_id with type test. A success value of the string true shows
        // the server message and opens Payment on tab1; any other value only shows the message.
        // This reuses the request field and shared queue, and replaces dialog_load, which both
        // listeners dismiss.
        if (isNetworkAvailable()==true) {
            request = new StringRequest(Request.Method.POST,apiUrl.url_pay_into_basket, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject=new JSONObject(response);
                        if (jsonObject.getString("success").equals("true"))
                        {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(TestsDetails.this.getApplicationContext(),    Payment.class); //activity payment
                            Bundle bundle = new Bundle();
                            bundle.putString("gototab","tab1");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        else
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("order_id",test_id);
                    params.put("type","test");
                    params.put("username",username);
                    params.put("password",password);
                    return params;
                }
            };
            // As in onCreate, dialog_load is assigned before the response can be delivered. The
            // cancel button only closes the dialog; the queued request still completes and its
            // toast or Payment screen still appears.
            requestQueue.add(request);

            //show dialog loading
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بررسی اطلاعات");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();

        }
        else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Counts down valuetimer seconds with a tick each second, showing the time left as hours,
     * minutes and seconds. For example, 3725 seconds becomes 3,725,000 ms; a tick near that shows
     * 01:02:05 (3725/3600 = 1, 125/60 = 2, remainder 5). The timer is kept in countdowntimer so
     * onDestroy can cancel it.
     */
    public void timer_test(long valuetimer)
    {
        countdowntimer=new CountDownTimer(valuetimer*1000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                tv_timer.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60))); //milli to clock
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the start button is made visible and enabled with the
                // normal background. This undoes the disabled state set by the check_do_exam
                // branch, and also shows the button if type_pay buy had hidden it.
                tv_timer.setText("می توانید در آزمون شرکت کنید");
                btn_dotest.setVisibility(View.VISIBLE);
                btn_dotest.setText("شرکت در آزمون");
                btn_dotest.setEnabled(true); //btn able
                btn_dotest.setBackgroundResource(R.drawable.bottom);
            }
        }.start();
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops later ticks from updating views of a destroyed activity. The null check
        // covers screens where no countdown was started.
        if (countdowntimer != null)
            countdowntimer.cancel();
        super.onDestroy();
    }
    //set font for apps
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy font settings apply to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    private boolean isNetworkAvailable() {
        // True only when an active network reports connected. It says nothing about whether the
        // server answers, so request errors lead to the retry dialog separately.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Shows a non-cancellable dialog whose retry button finishes this activity and restarts it
     * with the same intent, which repeats the whole details request.
     */
    private void dialog_connection()
    {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button btn_retry_connection=(Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        di.setCancelable(false);
        di.show();
    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back and consumes the event. The download and comment items run their action
        // and then return the superclass result.
        int id=item.getItemId();
        if (id==android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id==R.id.btn_download) {

            download_answersheet();
        }
        else if(id==R.id.btn_test_comment){

            check_comment();
        }
        return super.onOptionsItemSelected(item);
    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void check_comment(){
        if (check_count_comment>0) {
            di_test_comment = new Dialog(this);
            di_test_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
            di_test_comment.setContentView(R.layout.dialog_comment_test);

            // The dialog has its own window, so it gets the right-to-left direction separately
            // from the activity.
            di_test_comment.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);


            list_comment = (ListView) di_test_comment.findViewById(R.id.list);
            CustomListComment adapter = new CustomListComment(TestsDetails.this, message_comment, name_comment,date_comment, img_avatar);
            list_comment.setAdapter(adapter);

            ImageView img_di_close=(ImageView) di_test_comment.findViewById(R.id.img_di_close);
            img_di_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    di_test_comment.cancel();
                }
            });
            di_test_comment.show();
        }
        else
            Toast.makeText(getApplicationContext(), "هیچ دیدگاهی ثبت نشده است.", Toast.LENGTH_LONG).show();
    }
    /**
     * The comment item uses a custom action view holding the badge. Clicks on a custom action view
     * do not reach onOptionsItemSelected by themselves, so the listener forwards them. The badge
     * starts hidden while the count is zero; setupBadge shows it if comments arrive later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tests_details, menu);
        final MenuItem menuItem = menu.findItem(R.id.btn_test_comment);

        View actionView = MenuItemCompat.getActionView(menuItem);
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);
        if (check_count_comment==0)
            textCartItemCount.setVisibility(View.GONE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });

        return true;
    }
    public void download_answersheet()
    {
        // Opens a fixed answer-sheet PDF address in whichever app handles ACTION_VIEW for that
        // URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://app.example/public/files/pasokhname.pdf"));
        startActivity(i);
    }
    /**
     * Does nothing until the menu has created the badge view. A count of zero hides it; otherwise
     * the count is shown capped at 99, so 150 comments display as 99.
     */
    private void setupBadge(int countcomment) {
        if (textCartItemCount != null) {
            if (countcomment == 0) {
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                }
            } else {
                textCartItemCount.setText(String.valueOf(Math.min(countcomment, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //custom list comment
    class CustomListComment extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_msg_comment;
        private String[] arr_date_comment;
        private String[] arr_name_comment;
        private String[] arr_avatar_comment;

        /**
         * The message array is handed to ArrayAdapter as its items, so the row count equals its
         * length. The name, date and avatar arrays are read by the same index and must be at least
         * as long.
         */
        public CustomListComment(Activity context,String[] message_comment,String[] name_comment,String[] date_comment,String[] img)  {

            super(context, R.layout.comment_test, message_comment);
            this.context = context;
            this.arr_msg_comment = message_comment;
            this.arr_date_comment=date_comment;
            this.arr_name_comment=name_comment;
            this.arr_avatar_comment=img;
        }
        /**
         * A message equal to notfoundmessage gets the not-found row with fixed text. Any other
         * message is rendered from HTML with its name and date, and Picasso loads the avatar from
         * the URL at the same position.
         */
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem;
            if(arr_msg_comment[position].equals("notfoundmessage"))
            {
                listViewItem = inflater.inflate(R.layout.not_found_list, null, true);
                TextView opinion_msg = (TextView)listViewItem.findViewById(R.id.message_body);
                opinion_msg.setText("دیدگاهی ثبت نشده است.");
            }
            else
            {
                listViewItem = inflater.inflate(R.layout.comment_test, null, true);

                TextView messages = (TextView)listViewItem.findViewById(R.id.message_body);
                TextView name = (TextView) listViewItem.findViewById(R.id.name);
                TextView date = (TextView) listViewItem.findViewById(R.id.date_comment);
                ImageView img_avatar = (ImageView) listViewItem.findViewById(R.id.avatar);

                messages.setText(Html.fromHtml(arr_msg_comment[position]));
                date.setText(arr_date_comment[position]);
                name.setText(arr_name_comment[position]);
                Picasso.with(TestsDetails.this).load(arr_avatar_comment[position]).into(img_avatar);

            }


            return listViewItem;
        }


    }
}
