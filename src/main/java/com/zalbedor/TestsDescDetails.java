/*
 * Shows the details of one test whose id comes from the launching intent, and decides whether and
 * how the user may start it. onCreate reads the stored login from the local database and posts the
 * test id and credentials to the details endpoint. The reply fills the text views from its first
 * details element, then sets the start button, an optional countdown, the comment arrays and the
 * menu badge. The start button opens the exam screen with the test id and package id, while paid
 * tests get a separate button that posts the test to the basket and opens the payment screen. The
 * comment arrays and count are read later by the comment dialog and the badge, so both show
 * nothing until the reply has been parsed.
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

public class TestsDescDetails extends AppCompatActivity {
    /**
     * Created only when the reply asks for a timer, and kept so onDestroy can cancel it.
     */
    CountDownTimer countdowntimer;
    /**
     * Shared by the details request and the basket request, and built in onCreate with a network
     * stack chosen by API level.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private JSONObject jsonObject;
    private JSONArray jsonArray1, jsonArray_comment;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * Reused progress dialog: each request builds a new one right after queueing, and its
     * callbacks dismiss whichever dialog the field holds at that moment.
     */
    ProgressDialog dialog_load;
    ListView list_comment;
    /**
     * Parallel arrays indexed by comment position, filled together from the comments array of the
     * details reply and handed to the list adapter, so index i of each describes the same comment.
     */
    private String[] message_comment, name_comment, date_comment, img_avatar;
    /**
     * Number of comments to show. It stays 0 until the reply is parsed and is reset to 0 when the
     * server reports no comments, and both the badge and the comment dialog test it.
     */
    private int check_count_comment = 0;
    /**
     * Comment badge on the menu; null until onCreateOptionsMenu has run.
     */
    TextView textCartItemCount;
    private Dialog di, di_test_comment;
    DbHelper mydb;
    /**
     * Credentials are copied from the local user row in onCreate and sent in the body of every
     * request.
     */
    private String t_id, username, password, user_id;
    /**
     * Sent to the exam screen. It stays "0" unless the reply marks the test as package based, in
     * which case it takes the server message.
     */
    private String package_id = "0";
    private String type_pay, message;
    private Button btn_dotest;
    public TextView tv_timer;

    ApiUrl apiUrl = new ApiUrl();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testdesc_details);
        // Mirrors the whole window for right-to-left text on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        final ActionBar abar = getSupportActionBar();
        // A custom title view with the bundled font replaces the default action bar title.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView t1 = new TextView(getApplicationContext());
        t1.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        t1.setText("جزئیات آزمون");
        t1.setTextSize(21);
        t1.setTextColor(Color.WHITE);
        t1.setTypeface(face);
        // setDisplayOptions replaces every display flag, so the up arrow has to be enabled again
        // after it.
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(t1);
        abar.setDisplayHomeAsUpEnabled(true);

        // On API 16 through 19 the queue uses a HurlStack built on the custom TLSSocketFactory. If
        // building it throws, a default HurlStack is used instead, so a queue is created either
        // way, and other versions use Volley's default stack.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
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
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        mydb = new DbHelper(this);
        // Reads columns 0, 1 and 2 of the user row as id, username and password. This relies on
        // the returned cursor already sitting on a row, and the cursor is closed once the values
        // are copied.
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        user_id = cursor.getString(0);
        cursor.close();

        final TextView test_id = (TextView) findViewById(R.id.re_test_id);
        final TextView test_name = (TextView) findViewById(R.id.re_title_tname);
        final TextView test_type = (TextView) findViewById(R.id.re_type_test);
        final TextView lesson = (TextView) findViewById(R.id.re_lesson);
        final TextView grade_test = (TextView) findViewById(R.id.re_grade);
        final TextView field = (TextView) findViewById(R.id.re_field);
        final TextView season_test = (TextView) findViewById(R.id.re_season);
        final TextView subject_test = (TextView) findViewById(R.id.re_subject);
        final TextView duration_time = (TextView) findViewById(R.id.re_duration);
        final TextView count_question = (TextView) findViewById(R.id.re_count_q);
        final TextView test_expire = (TextView) findViewById(R.id.re_expire);
        final TextView test_price = (TextView) findViewById(R.id.re_price);
        final TextView test_author = (TextView) findViewById(R.id.re_author);

        // The test id comes only from the launching intent and is reused by the start button, the
        // details request and the basket request.
        t_id = getIntent().getStringExtra("test_id");
        tv_timer = (TextView) findViewById(R.id.tv_timer);

        btn_dotest = (Button) findViewById(R.id.btn_dotest);
        btn_dotest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_main = new Intent(TestsDescDetails.this, DoExamDescWeb.class);
                intent_main.putExtra("test_id", t_id);
                intent_main.putExtra("package_id", package_id);
                startActivity(intent_main);
            }
        });
///////////// دریافت جزئیات آزمون  ////////////////////////
        final LinearLayout ln_timer = (LinearLayout) findViewById(R.id.ln_timer);

        // Without a connection no request is made and only the retry dialog appears, so the detail
        // views stay empty.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_test_desc_details, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_tests_details");
                        // Only the first element of response_tests_details is read. This local
                        // jsonObject shadows the field, which still holds the whole reply and is
                        // used again for the comments below.
                        JSONObject jsonObject = jsonArray1.getJSONObject(0);
                        test_id.setText(jsonObject.getString("test_id"));
                        test_name.setText(jsonObject.getString("test_name"));
                        test_author.setText(jsonObject.getString("test_author"));
                        lesson.setText(jsonObject.getString("lesson"));
                        grade_test.setText(jsonObject.getString("grade"));
                        season_test.setText(jsonObject.getString("season"));
                        subject_test.setText(jsonObject.getString("subject"));
                        duration_time.setText(jsonObject.getString("duration") + " دقیقه ");
                        field.setText(jsonObject.getString("field"));
                        count_question.setText(jsonObject.getString("count_question"));
                        test_expire.setText(jsonObject.getString("test_expire"));
                        test_price.setText(jsonObject.getString("test_price"));
                        test_type.setText(jsonObject.getString("test_type"));

                        // ضوابط مجوز آزمون
                        type_pay = jsonObject.getString("type_pay");
                        message = jsonObject.getString("message");

                        // type_pay sets the button state: "0" disables it and shows the server
                        // message, and "package" enables it and stores the message as package id.
                        // "charge" and "free" just enable it, "continue" enables it with the
                        // message as its label, and "buy" hides it in favour of the pay button.
                        // Any other value leaves the button as laid out.
                        if (type_pay.equals("0")) { // امکان ورود وجود ندارد
                            btn_dotest.setEnabled(false);
                            btn_dotest.setText(message);
                            btn_dotest.setTextSize(13);
                            btn_dotest.setBackgroundColor(Color.parseColor("#FF0066"));
                        } else if (type_pay.equals("package")) { // اشتراکی بودن آزمون  انجام آزمون امکان پذیر می باشد
                            btn_dotest.setEnabled(true);
                            package_id = message;
                        } else if (type_pay.equals("charge") || type_pay.equals("free")) { // داشتن اعتبار کافی
                            btn_dotest.setEnabled(true);
                        } else if (type_pay.equals("continue")) {  // در حال انجام
                            btn_dotest.setEnabled(true);
                            btn_dotest.setText(message);
                        } else if (type_pay.equals("buy")) { //آزمون غیر رایگان است
                            btn_dotest.setVisibility(View.GONE);
                            final Button btn_pay_test = (Button) findViewById(R.id.btn_pay_test);
                            btn_pay_test.setVisibility(View.VISIBLE);
                            btn_pay_test.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    add_to_basket(t_id);
                                }
                            });
                        }

                        // غیرفعال کردن دکمه و نمایش پیامی برای کاربر چرا دکمه غیر فعال است
                        if (!jsonObject.getString("check_do_exam").equals("true")) {
                            btn_dotest.setEnabled(false);
                            btn_dotest.setText(jsonObject.getString("check_do_exam_title"));
                            btn_dotest.setTextSize(13);
                            btn_dotest.setBackgroundColor(Color.parseColor("#FF0066"));
                        }

                        // Timer
                        if ((jsonObject.getString("check_do_exam").equals("expire_date_range")) && (jsonObject.getString("status_timer").equals("1"))) {
                            ln_timer.setVisibility(View.VISIBLE);
                            long time = Integer.parseInt(jsonObject.getString("timer"));
                            timer_test(time);
                        }

                        // کامنت ها
                        jsonArray_comment = TestsDescDetails.this.jsonObject.getJSONArray("response_test_comment");
                        int result_count_comment = jsonArray_comment.length();
                        JSONObject checkcomment = jsonArray_comment.getJSONObject(0);
                        check_count_comment = result_count_comment;
                        // A first element whose message_comment is "0" means there are no
                        // comments, so the count is forced back to 0 and the arrays stay unset.
                        // Otherwise every element is copied, including a "notfoundmessage"
                        // placeholder row.
                        if (!checkcomment.getString("message_comment").equals("0")) {
                            message_comment = new String[result_count_comment];
                            name_comment = new String[result_count_comment];
                            date_comment = new String[result_count_comment];
                            img_avatar = new String[result_count_comment];

                            for (int i2 = 0; i2 < result_count_comment; i2++) {
                                JSONObject jresult1 = jsonArray_comment.getJSONObject(i2);
                                // A "notfoundmessage" row becomes the fixed placeholder text with
                                // an empty name and date. The adapter picks its not-found layout
                                // by comparing against that exact text, so both strings must stay
                                // identical.
                                if (jresult1.getString("message_comment").equals("notfoundmessage")) {
                                    message_comment[i2] = "دیدگاهی ثبت نشده است.";
                                } else {
                                    message_comment[i2] = jresult1.getString("message_comment");
                                }
                                if (jresult1.getString("message_comment").equals("notfoundmessage")) {
                                    name_comment[i2] = "";
                                } else {
                                    name_comment[i2] = jresult1.getString("name_comment");
                                }
                                if (jresult1.getString("message_comment").equals("notfoundmessage")) {
                                    date_comment[i2] = "";
                                } else {
                                    date_comment[i2] = jresult1.getString("date_comment");
                                }
                                img_avatar[i2] = jresult1.getString("img_avatar");
                            }
                        } else {
                            check_count_comment = 0;
                        }
                        // Updates the badge only if the menu already exists; otherwise
                        // onCreateOptionsMenu handles the count when it runs.
                        setupBadge(check_count_comment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached whether or not parsing threw, because the catch does not return, so
                    // the loading dialog never stays up after a reply.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On a network or server error the loading dialog is closed and the retry
                    // dialog takes its place.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as POST form fields: the test id plus the stored username and password.
                    Map<String, String> params = new HashMap<>();
                    params.put("test_id", t_id);
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            // The dialog is created after queueing. Volley delivers results on the main thread, so
            // no callback can run before onCreate returns and the dialog exists.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button starts MainActivity without finishing this screen and leaves the
            // request running.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(TestsDescDetails.this, MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }

    }

    public void timer_test(long time) {
        // Counts down time seconds and ticks once a second. Each tick splits the remaining seconds
        // into hours, minutes and seconds; for example, 3725 s gives 1, 2 and 5, shown as
        // 01:02:05.
        countdowntimer = new CountDownTimer(time * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                long remainedSecs = millisUntilFinished / 1000;
                tv_timer.setText(String.format("%02d:%02d:%02d", remainedSecs / 3600, (remainedSecs % 3600) / 60, (remainedSecs % 60)));
            }

            // When the countdown ends, the button is shown and enabled again with its normal
            // background, undoing the disabled state set in onResponse.
            public void onFinish() {
                tv_timer.setText("می توانید در آزمون شرکت کنید");
                btn_dotest.setVisibility(View.VISIBLE);
                btn_dotest.setText("شرکت در آزمون");
                btn_dotest.setEnabled(true);
                btn_dotest.setBackgroundResource(R.drawable.bottom);
            }
        };
        countdowntimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks and onFinish from touching the views of a destroyed
        // screen.
        if (countdowntimer != null) {
            countdowntimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy before any view is inflated so its font handling
        // applies to this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    ///////////////چک کردن اتصال به اینترنت//////////////
    private boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected; a null
        // active network counts as offline.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button dialog_button = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry finishes this screen and starts it again with the same intent, so onCreate
                // reruns from scratch with the same test id.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        // Not cancelable, so leaving the dialog means retrying or leaving the screen.
        di.setCancelable(false);
        di.show();
    }

    ///////////////// تولبار
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation behaves like back and consumes the event; the comment item opens the
            // dialog and then falls through to the default handling.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.btn_test_comment:
                check_comment();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void check_comment() {
        // The count is above zero only after the comment branch of the reply has filled all four
        // arrays, so the adapter gets filled arrays here. Otherwise a toast says that no comments
        // exist.
        if (check_count_comment > 0) {
            di_test_comment = new Dialog(this);
            di_test_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
            di_test_comment.setContentView(R.layout.dialog_comment_test);
            Window window_test_comment = di_test_comment.getWindow();
            // setLayoutDirection needs API 17, which is why this method carries the RequiresApi
            // annotation.
            window_test_comment.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            list_comment = (ListView) di_test_comment.findViewById(R.id.list);
            CustomListComment adapter1 = new CustomListComment(this, message_comment, name_comment, date_comment, img_avatar);
            list_comment.setAdapter(adapter1);
            /*دکمه بستن دایالوگ */
            ImageView dialog_button = (ImageView) di_test_comment.findViewById(R.id.img_di_close);
            dialog_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    di_test_comment.cancel();
                }
            });
            di_test_comment.show();
        } else {
            Toast.makeText(getApplicationContext(), "هیچ دیدگاهی ثبت نشده است.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders the parallel comment arrays. The message array is passed to ArrayAdapter as its
     * items, so its length sets the row count and the other three arrays must be at least as long.
     */
    class CustomListComment extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_msg_comment;
        private String[] arr_date_comment;
        private String[] arr_name_comment;
        private String[] arr_avatar_comment;

        public CustomListComment(Activity context, String[] msg_comment, String[] name_comment, String[] date_comment, String[] avatar_comment) {
            super(context, R.layout.comment_test, msg_comment);
            this.context = context;
            this.arr_msg_comment = msg_comment;
            this.arr_date_comment = date_comment;
            this.arr_name_comment = name_comment;
            this.arr_avatar_comment = avatar_comment;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A new row is inflated on every call and the recycled view is ignored. The layout is
            // chosen by comparing the message with the placeholder text set in onResponse.
            LayoutInflater inflater = context.getLayoutInflater();
            if (arr_msg_comment[i].equals("دیدگاهی ثبت نشده است.")) {
                view = inflater.inflate(R.layout.not_found_list, null, true);
                TextView txt_message_body = (TextView) view.findViewById(R.id.message_body);
                txt_message_body.setText(Html.fromHtml(arr_msg_comment[i]));
            } else {
                view = inflater.inflate(R.layout.comment_test, null, true);
                TextView txt_message_body = (TextView) view.findViewById(R.id.message_body);
                TextView txt_name = (TextView) view.findViewById(R.id.name);
                TextView txt_date = (TextView) view.findViewById(R.id.date_comment);
                ImageView img_avatar = (ImageView) view.findViewById(R.id.avatar);
                // Messages are rendered from HTML, and Picasso loads the avatar URL into the image
                // view in the background.
                txt_message_body.setText(Html.fromHtml(arr_msg_comment[i]));
                txt_date.setText(arr_date_comment[i]);
                txt_name.setText(arr_name_comment[i]);
                Picasso.with(TestsDescDetails.this).load(arr_avatar_comment[i]).into(img_avatar);
            }
            return view;
        }
    }

    /**
     * Taps on a custom action view do not reach onOptionsItemSelected by themselves, so the click
     * listener below forwards them. The badge starts hidden when no comments have been counted
     * yet.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_test_details, menu);
        final MenuItem menuItem = menu.findItem(R.id.btn_test_comment);
        View actionView = MenuItemCompat.getActionView(menuItem);
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);
        if (check_count_comment == 0) {
            textCartItemCount.setVisibility(View.GONE);
        }
        actionView.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
        return true;
    }

    /**
     * Does nothing while the menu has not been built. A count of 0 hides the badge; otherwise the
     * text is capped at 99, so 150 comments show 99.
     */
    private void setupBadge(int count) {
        if (textCartItemCount != null) {
            if (count == 0) {
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                }
            } else {
                textCartItemCount.setText(String.valueOf(Math.min(count, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts the test as a basket order of type test_desc with the stored credentials. When success
     * is "true" it shows the server message and opens Payment with gototab set to tab1; any other
     * value only shows the message.
     */
    public void add_to_basket(final String test_id) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_pay_into_basket, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if (success.equals("true")) {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(getApplicationContext(), Payment.class);
                            Bundle b = new Bundle();
                            b.putString("gototab", "tab1");
                            intent.putExtras(b);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The test id is sent under order_id, and type tells the server which kind of
                    // item is being added.
                    params.put("order_id", test_id);
                    params.put("type", "test_desc");
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            requestQueue.add(request);
            dialog_load = new ProgressDialog(TestsDescDetails.this);
            dialog_load.setMessage("در حال بررسی اطلاعات");
            dialog_load.setCancelable(false);
            // Cancel only hides the progress dialog. The request stays queued and its reply is
            // still handled, including opening the payment screen on success.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();

        } else {
            // Without a connection nothing is queued and only a toast tells the user.
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
        }
    }
}
