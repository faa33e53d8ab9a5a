/*
 * Shows one package using values handed in through the launching Intent, and lets the signed-in
 * user buy it or read and post comments about it. The user can buy from their account charge or
 * through the normal pay flow. onCreate reads the stored username and password once, fills the
 * views and wires the two buy buttons. Each buy button, the comment loader and send_comment builds
 * a Volley POST carrying those credentials and package_id, queues it on the shared requestQueue
 * and checks whether the JSON reply's success field is the string "true". The request and
 * dialog_load fields are reused by every such call, so only the latest request and progress dialog
 * are held.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PackageDetails extends AppCompatActivity {
    /**
     * Progress dialog shared by both purchase flows and send_comment. Each flow creates a new one
     * right after queuing its request, and that request's callback dismisses it, so the field
     * holds only the most recent dialog.
     */
    ProgressDialog dialog_load;

//    ************  تعریف ریکوئست ، صف ریکوئست و... **********************************

    private StringRequest request;
    /**
     * Built once in onCreate with an HTTP stack chosen by API level. Every request in this
     * activity goes through this queue.
     */
    private RequestQueue requestQueue;

    //    ********** تعریف لینک های api ********************************
    ApiUrl apiUrl = new ApiUrl();

    //     ****************** تعریف رشته های بسته **********************************
    private String package_id, username, password, title_package;
    //    *************** تعریف دیتابیس ******************************
    DbHelper mydb;

    // ********** تعریف رشته های دیدگاه******
    private String[] message_comment, message_comment_admin, name_comment, date_comment, avatar_comment;
    /**
     * Holds the last comment-list reply. The comment loader also fills the five parallel arrays
     * above, where index i of each array describes the same comment. The purchase and send
     * handlers declare local objects of the same name instead.
     */
    private JSONObject jsonObject;

    //**************تعریف لی اوت ها و تکست ها *****************
    TextView tv_title_package;
    WebView web_description;
    TextView tv_price, tv_priod;
    Button btn_pay_by_charge;
    Button btn_pay;
    LinearLayout ln_btn_charge, ln_video_demo, ln_pdf_demo;
    HtmlTextView htmlTextView_pdf;
    JCVideoPlayerStandard jcVideoPlayerStandard_demo;
    TextView tv_btn_discount;
    /**
     * Numeric package price parsed from the real_price extra. It is compared with the user's
     * charge to show the charge button, and 0 marks a free package.
     */
    private int price_package;
    TextView lb_test, lb_test_custom, lb_test_desc, lb_test_full, lb_textbook, lb_planning;

    // Shows the in-app store price of the package
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // Callback for an inventory query. On success it looks up the item for package_id and
        // shows its price in toasts.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query returns early, so inventory is only read when the query succeeded.
            if (result.isFailure()) {
                return;
            }
            // The item looked up is the one whose SKU equals package_id, so the store item id must
            // match the package id used by the server.
            String price = inventory.getSkuDetails(package_id).getPrice();
            String price1 = inventory.getSkuDetails(package_id).getPrice();
            Toast.makeText(getApplicationContext(), "mablagh=" + price, Toast.LENGTH_LONG).show();
            Toast.makeText(getApplicationContext(), "mablagh dovom =" + price1, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Needs API 17 because of setLayoutDirection below. It builds the title bar and request queue,
     * loads the credentials, fills every view from Intent extras, and attaches the click handlers
     * of the two purchase buttons.
     */
    @RequiresApi(api = 17)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_package);
        // Forces right-to-left layout for the whole window regardless of the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar custom_action_bar = getSupportActionBar();
        // The font is loaded from the app assets and applied only to the custom title view created
        // next.
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView tv_title = new TextView(getApplicationContext());
        tv_title.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        tv_title.setText("مشخصات بسته");
        tv_title.setTextSize(21);
        tv_title.setTextColor(Color.WHITE);
        tv_title.setTypeface(typeface);
        // DISPLAY_SHOW_CUSTOM replaces the default title with tv_title. The up arrow enabled next
        // is handled as android.R.id.home in onOptionsItemSelected.
        custom_action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        custom_action_bar.setCustomView(tv_title);
        custom_action_bar.setDisplayHomeAsUpEnabled(true);
        // On API 16 to 19 the queue uses a HurlStack built with TLSSocketFactory. If building it
        // throws either checked exception, a plain HurlStack is used instead, so the queue is
        // always created. Other versions get Volley's default stack.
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
            // The cast selects the newRequestQueue overload that takes an HttpStack.
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        mydb = new DbHelper(this);
        // Columns 1 and 2 of the user cursor become username and password. The cursor is closed
        // right away because only these two strings are kept, and they are sent with every request
        // below.
        Cursor res_user = mydb.query_user();
        username = res_user.getString(1);

        password = res_user.getString(2);
        res_user.close();
//******************دریافت اطلاعات بسته ها******************

        package_id = getIntent().getStringExtra("package_id");
        // Every extra is read as a string, and getStringExtra returns null when a key is absent.
        // The extras later compared with equals or parsed must be present: user_charge, the six
        // test counts, package_re_buy, real_price, pdf_demo and video_demo.
        title_package = getIntent().getStringExtra("title_package");
        String price = getIntent().getStringExtra("price");
        String priod = getIntent().getStringExtra("priod");
        String debugging = getIntent().getStringExtra("debugging");
        String description = getIntent().getStringExtra("description");
        String package_buy = getIntent().getStringExtra("package_buy");
        String package_re_buy = getIntent().getStringExtra("package_re_buy");
        String real_price = getIntent().getStringExtra("real_price");
        String pdf_demo = getIntent().getStringExtra("pdf_demo");
        String video_demo = getIntent().getStringExtra("video_demo");
        // Integer.parseInt throws NumberFormatException for anything but a plain integer; for
        // example "12,000" fails while "12000" gives 12000.
        int user_charge = Integer.parseInt(getIntent().getStringExtra("user_charge"));

//        test
        String test = getIntent().getStringExtra("test");
        String test_custom = getIntent().getStringExtra("test_custom");
        String test_desc = getIntent().getStringExtra("test_desc");
        String test_full = getIntent().getStringExtra("test_full");
        String textbook = getIntent().getStringExtra("textbook");
        String planning = getIntent().getStringExtra("planning");

        // Each of these six rows pairs with one count extra. A value of "0" hides the row, and any
        // other value is shown as the label text.
        LinearLayout ln_test = findViewById(R.id.ln_test);
        LinearLayout ln_test_custom = findViewById(R.id.ln_test_custom);
        LinearLayout ln_test_desc = findViewById(R.id.ln_test_desc);
        LinearLayout ln_test_full = findViewById(R.id.ln_test_full);
        LinearLayout ln_textbook = findViewById(R.id.ln_textbook);
        LinearLayout ln_planning = findViewById(R.id.ln_planning);

        lb_test = findViewById(R.id.tv_test);
        lb_test_custom = findViewById(R.id.tv_test_custom);
        lb_test_desc = findViewById(R.id.tv_test_descript);
        lb_test_full = findViewById(R.id.tv_test_full);
        lb_textbook = findViewById(R.id.tv_textbook);
        lb_planning = findViewById(R.id.tv_planning);

        // For example, test "25" shows the test row with the text 25, while test "0" removes the
        // row from the layout with GONE.
        if(!test.equals("0")){
            lb_test.setText(test);
            ln_test.setVisibility(View.VISIBLE);
        }else{
            ln_test.setVisibility(View.GONE);
        }

        if(!test_custom.equals("0")){
            lb_test_custom.setText(test_custom);
            ln_test_custom.setVisibility(View.VISIBLE);
        }else{
            ln_test_custom.setVisibility(View.GONE);
        }

        if(!test_desc.equals("0")){
            lb_test_desc.setText(test_desc);
            ln_test_desc.setVisibility(View.VISIBLE);
        }else{
            ln_test_desc.setVisibility(View.GONE);
        }

        if(!test_full.equals("0")){
            lb_test_full.setText(test_full);
            ln_test_full.setVisibility(View.VISIBLE);
        }else{
            ln_test_full.setVisibility(View.GONE);
        }

        if(!textbook.equals("0")){
            lb_textbook.setText(textbook);
            ln_textbook.setVisibility(View.VISIBLE);
        }else{
            ln_textbook.setVisibility(View.GONE);
        }

        if(!planning.equals("0")){
            lb_planning.setText(planning);
            ln_planning.setVisibility(View.VISIBLE);
        }else{
            ln_planning.setVisibility(View.GONE);
        }
//***************دریافت لی اوت ها و تکست ها و***************************
        tv_title_package = findViewById(R.id.tv_di_title_package);
        tv_price = findViewById(R.id.tv_di_price);
        tv_priod = findViewById(R.id.tv_di_priod);
        web_description = findViewById(R.id.wb_description);
        tv_btn_discount = findViewById(R.id.tv_di_btn_discount);
        btn_pay = findViewById(R.id.btn_di_pay);
        btn_pay_by_charge = findViewById(R.id.btn_buy_charge);
        ln_btn_charge = findViewById(R.id.ln_charge);
        ln_video_demo = findViewById(R.id.ln_video_demo);
        ln_pdf_demo = findViewById(R.id.ln_pdf_demo);
        htmlTextView_pdf = findViewById(R.id.message_file_help);
        jcVideoPlayerStandard_demo = findViewById(R.id.videoplayer);
        // The price shown to the user comes from the HTML price extra, while the numeric
        // comparisons use real_price, so the two extras are read separately.
        price_package = Integer.parseInt(real_price);
//*********************تنظیم دکمه ها خرید بر اساس کاربر**************************
        if (user_charge >= price_package) {
            ln_btn_charge.setVisibility(View.VISIBLE);
        } else {
            ln_btn_charge.setVisibility(View.GONE);
        }
        //    ******************* در صورت خرید قبلی بسته توسط کاربر دکمه های خرید مخفی می شوند ****************
        if (package_re_buy.equals("1")) {
            tv_title_package.setText(title_package);
        } else {
            tv_title_package.setText("این بسته از قبل خریداری شده است");
            tv_title_package.setTextColor(Color.parseColor("#FF0066"));
            btn_pay.setVisibility(View.GONE);
            btn_pay_by_charge.setVisibility(View.GONE);
        }
        // This check runs after the charge check, so a free package always loses the charge row.
        // For example, user_charge 0 and price 0 passes 0 >= 0 above, then is hidden here, and the
        // pay button gets its free-package label.
        if (price_package == 0) {
            ln_btn_charge.setVisibility(View.GONE);
            btn_pay.setText("تهیه بسته");
        }
        // The price extra is treated as HTML, so markup in it is rendered rather than shown as
        // text.
        tv_price.setText(Html.fromHtml(price));
        tv_priod.setText("دوره : " + priod);
//**************بر اساس فایل های دمو displayشان فعال می شود **********************
        if (!pdf_demo.equals("n")) {
            ln_pdf_demo.setVisibility(View.VISIBLE);
            htmlTextView_pdf.setHtml(pdf_demo, new HtmlResImageGetter(htmlTextView_pdf));
        }
        if (!video_demo.equals("n")) {
            ln_video_demo.setVisibility(View.VISIBLE);
            // Likewise "n" means there is no video demo. Otherwise the value is passed to the
            // player as its URL, with screen mode 0 and a caption.
            jcVideoPlayerStandard_demo.setUp("" + video_demo + "", 0, "نمایش ویدئو");
        }

        String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                "body,p,span,div {overflow-x: hidden !important;text-align:justify !important;font-family:MyFont !important;font-size: medium;background-color:#ffffff;direction:rtl;}" +
                "</style></head>" +
                "<body style='background-color:#ffffff;'>" +
                description + "</body></html>";
        // The HTML is passed inline with an empty base URL and UTF-8 encoding.
        web_description.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
//************************خرید توسط موجودی حساب کاربر********************
        btn_pay_by_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first; when offline only a toast is shown and no request
                // is built.
                if (isNetworkAvailable()) {
                    // Posts package_id and the credentials to the charge-purchase endpoint.
                    request = new StringRequest(Request.Method.POST, apiUrl.url_package_pay_by_charge, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String success = jsonObject.getString("success");
                                // Success is the exact string "true"; any other value shows the
                                // server message in a toast.
                                if (success.equals("true")) {
                                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                    // On success it opens Packages with gototab set to tab2. This
                                    // activity is not finished, so it stays on the back stack.
                                    Intent packages = new Intent(getApplicationContext(), Packages.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("gototab", "tab2");
                                    packages.putExtras(bundle);
                                    startActivity(packages);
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
                        public void onErrorResponse(VolleyError error) {
                            dialog_load.dismiss();
                            Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                        }
                    }) {
                        // Volley calls this when the request is sent, so the current package_id,
                        // username and password are posted as form fields.
                        @Override
                        protected Map<String, String> getParams() {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("package_id", package_id);
                            hashMap.put("username", username);
                            hashMap.put("password", password);
                            return hashMap;
                        }
                    };
                    // The request is queued before dialog_load is created. This works because
                    // Volley delivers replies on the main thread, which cannot run the callback
                    // until this onClick returns, and by then dialog_load holds the new dialog.
                    requestQueue.add(request);
                    dialog_load = new ProgressDialog(PackageDetails.this);
                    dialog_load.setMessage("در حال بررسی ...");
                    dialog_load.setCancelable(false);
                    // The cancel button only closes the dialog. The request stays queued, and its
                    // reply is still handled when it arrives.
                    dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog_load.dismiss();
                        }
                    });
                    dialog_load.show();
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
                }
            }
        });
//******************خرید بسته******************

        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Normal purchase flow: posts the same three fields to the buy endpoint and
                // branches on the reply's type_pay.
                if (isNetworkAvailable()) {
                    request = new StringRequest(Request.Method.POST, apiUrl.url_package_buy, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String success = jsonObject.getString("success");
                                if (success.equals("true")) {
                                    // A type_pay of "free" means no payment step: the server
                                    // message is shown and the user goes to the Packages tab2, as
                                    // in the charge flow.
                                    if (jsonObject.getString("type_pay").equals("free")) {
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                        Intent packages = new Intent(getApplicationContext(), Packages.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("gototab", "tab2");
                                        packages.putExtras(bundle);
                                        startActivity(packages);
                                    } else {
                                        // For any other type_pay, a confirm dialog shows the
                                        // server message. Yes opens Payment, and No only closes
                                        // the dialog.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(PackageDetails.this);
                                        builder.setMessage(jsonObject.getString("message"));
                                        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Payment receives only gototab set to tab1; no
                                                // package details are put in its extras.
                                                Intent intent = new Intent(PackageDetails.this, Payment.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("gototab", "tab1");
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                            }
                                        });
                                        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        });
                                        AlertDialog dlg = builder.create();
                                        dlg.show();

                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Dismissed after both the success and failure branches and after a
                            // JSON error, so the spinner never stays open once a reply arrives.
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog_load.dismiss();
                            Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("package_id", package_id);
                            hashMap.put("username", username);
                            hashMap.put("password", password);
                            return hashMap;
                        }
                    };
                    // Same ordering as the charge flow: the request is queued first and the
                    // progress dialog is created right after, before any reply can run.
                    requestQueue.add(request);
                    dialog_load = new ProgressDialog(PackageDetails.this);
                    dialog_load.setMessage("در حال بررسی اطلاعات");
                    dialog_load.setCancelable(false);
                    dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog_load.dismiss();
                        }
                    });
                    dialog_load.show();
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * When the video player handles the back press itself, returning early keeps the activity
     * open; otherwise the normal back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Releases every player when the activity leaves the foreground, so demo playback does not
     * continue in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * Wraps the base context with Calligraphy before the activity uses it, so inflated views get
     * its font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //*********** بررسی اتصال به اینترنت*****************************************
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    /**
     * Returns true only when an active network exists and reports connected. With no network at
     * all, getActiveNetworkInfo gives null and this returns false. The manager and info are kept
     * in fields but only read here.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //**********نمایش ديالوگ قطع ارتباط با سرور ******************************************
    private Dialog di;

    /**
     * Shows a non-cancelable dialog whose retry button restarts this activity.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btnretry = di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the activity by finishing it and starting it again with the same Intent
                // and extras, so onCreate reloads everything from the same values.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }
//************************ساختن منو *************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_package_details, menu);
        return true;
    }

    /**
     * The home arrow acts like the back button and returns true. The comment item opens the
     * comment dialog and then falls through to the superclass result, because it uses break
     * instead of return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.btn_add_comment:
                dialog_comment();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //***************ديالوگ دیدگاه******************
    private Dialog di_comment;

    /**
     * Builds the non-cancelable comment dialog, starts loading existing comments into its list if
     * online, and wires the send and close controls. The dialog stays in di_comment so
     * send_comment can close it after a successful post.
     */
    private void dialog_comment() {

        di_comment = new Dialog(this);
        di_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_comment.setContentView(R.layout.dialog_comment_race_main);
        final EditText txt_comment = di_comment.findViewById(R.id.txt_comment);
        final ImageButton sendMessage = di_comment.findViewById(R.id.btn_send_comment);
        TextView close_comment = di_comment.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_loading = di_comment.findViewById(R.id.lnl_box_load);
        final ListView list_comment = di_comment.findViewById(R.id.list_cm);
        //دریافت کامنت ها
        if (isNetworkAvailable()) {
            // Posts the credentials and package_id to the load-comment endpoint. The reply must
            // hold a response_package_comment array.
            request = new StringRequest(Request.Method.POST, apiUrl.url_package_load_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);

                        JSONArray jsonArray = jsonObject.getJSONArray("response_package_comment");
                        int count = jsonArray.length();
                        // The first element decides the outcome. An empty array makes
                        // getJSONObject(0) throw JSONException, which is only printed, and the
                        // loading box is still hidden below.
                        JSONObject jo = jsonArray.getJSONObject(0);
                        // A message_comment of "false" in the first element is treated as no
                        // usable list: a toast is shown and the dialog closes.
                        if (!jo.getString("message_comment").equals("false")) {
                            message_comment = new String[count];
                            message_comment_admin = new String[count];
                            name_comment = new String[count];
                            date_comment = new String[count];
                            avatar_comment = new String[count];
                            // Copies the five fields of each comment into the parallel arrays at
                            // the same index. For example, three replies give arrays of length 3,
                            // with index 2 describing the third comment.
                            for (int i = 0; i < count; i++) {

                                JSONObject json = jsonArray.getJSONObject(i);
                                message_comment[i] = json.getString("message_comment");
                                message_comment_admin[i] = json.getString("message_comment_admin");
                                name_comment[i] = json.getString("name_comment");
                                date_comment[i] = json.getString("date_comment");
                                avatar_comment[i] = json.getString("img_avatar");
                            }
                            // The argument order matches the adapter constructor: message, admin
                            // reply, name, date, avatar.
                            CustomListComment customListComment = new CustomListComment(PackageDetails.this, message_comment, message_comment_admin, name_comment, date_comment, avatar_comment);
                            list_comment.setAdapter(customListComment);
                        } else {
                            Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                            di_comment.dismiss();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The loading box is hidden whatever the parse result. The error listener
                    // hides it too, so it never remains after a reply or failure.
                    ln_loading.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("package_id", package_id);
                    return hashMap;
                }
            };
            requestQueue.add(request);
        } else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
        // Only an empty field is rejected. Whitespace still passes, since for example " " has
        // length 1 and is sent.
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = String.valueOf(txt_comment.getText());
                if (comment.length() > 0) {
                    send_comment(package_id, comment);
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا متن دیدگاه را وارد نمایید", Toast.LENGTH_LONG).show();
                }

            }
        });


        close_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_comment.dismiss();
            }
        });
        // Not cancelable, so only the close label or the confirmation after a successful send
        // dismisses it.
        di_comment.setCancelable(false);
        di_comment.show();
    }

//******************ارسال دیدگاه******************
    public void send_comment(final String arg_package_id, final String comment) {

        // Posts a new comment for arg_package_id with the stored credentials. Offline, only a
        // toast is shown and nothing is sent.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_package_add_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if (success.equals("true")) {
                            // On success a non-cancelable alert shows the server message. Its
                            // button closes both the alert and the comment dialog.
                            final androidx.appcompat.app.AlertDialog dlg_error = new androidx.appcompat.app.AlertDialog.Builder(PackageDetails.this).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dlg_error.dismiss();
                                    // di_comment is only set by dialog_comment, so the check
                                    // covers calls made without that dialog ever being opened.
                                    if (di_comment != null) {
                                        di_comment.dismiss();
                                    }
                                }
                            });
                            dlg_error.show();
                        } else {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Dismisses the progress dialog created below. As in the purchase flows, the
                    // reply cannot arrive before that dialog exists.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("comment", comment);
                    hashMap.put("package_id", arg_package_id);
                    return hashMap;
                }
            };
            requestQueue.add(request);
            // Here "this" is the activity itself, because the progress dialog is created in the
            // activity method rather than in an anonymous listener.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            // Unlike the purchase dialogs this one has no cancel button, so it closes only when
            // the reply or error arrives.
            dialog_load.show();
        } else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }
//***************آداپتور دریافت دیدگاه ها***********************
class CustomListComment extends ArrayAdapter<String> {
    /**
     * Parallel arrays from the comment loader. A given position refers to the same comment in each
     * array.
     */
    private String[] arr_message_comment;
    private String[] arr_message_comment_admin;
    private String[] arr_date_message;
    private String[] arr_name_message;
    private String[] arr_avatar;
    private Activity context;

    /**
     * Passes arr_date_message to the superclass, so the row count equals its length. Every other
     * array must be at least that long, or getView will index past its end.
     */
    public CustomListComment(Activity context, String[] arr_message_comment, String[] arr_message_comment_admin, String[] arr_name_message, String[] arr_date_message, String[] arr_avatar) {
        super(context, R.layout.comment_test_right, arr_date_message);
        this.context = context;
        this.arr_message_comment = arr_message_comment;
        this.arr_message_comment_admin = arr_message_comment_admin;
        this.arr_date_message = arr_date_message;
        this.arr_name_message = arr_name_message;
        this.arr_avatar = arr_avatar;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the passed-in view is replaced rather than
        // reused.
        view = inflater.inflate(R.layout.comment_test_right, null, true);
        ImageView image_avatar = view.findViewById(R.id.avatar);
        TextView txt_name = view.findViewById(R.id.name);
        TextView txt_date = view.findViewById(R.id.date_comment);
        final TextView txt_text_message = view.findViewById(R.id.message_body);
        // Picasso loads the avatar from the URL string asynchronously into the row's image view,
        // using the outer activity as context.
        Picasso.with(PackageDetails.this)
                .load(arr_avatar[position])
                .into(image_avatar);
        txt_text_message.setText(Html.fromHtml(arr_message_comment[position]));
        txt_date.setText(arr_date_message[position]);
        txt_name.setText(arr_name_message[position]);
        // The date text is filled but then hidden, so dates are never shown in the list.
        txt_date.setVisibility(View.GONE);

        // An admin reply of "n" means no reply. Any other value makes the admin box visible and
        // renders the reply as HTML.
        if (!arr_message_comment_admin[position].equals("n")) {
            LinearLayout ln_admin_answer = view.findViewById(R.id.ln_admin_answer);
            ln_admin_answer.setVisibility(View.VISIBLE);
            TextView message_body_admin = view.findViewById(R.id.message_body_admin);
            message_body_admin.setText(Html.fromHtml(arr_message_comment_admin[position]));
        }
        return view;
    }
}

}
