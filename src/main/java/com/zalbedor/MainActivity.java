/*
 * Runs the signed-in home dashboard: it reads the stored user from the local database, or hands
 * off to Login when no active user is found, then wires the screen's tiles, toolbar actions and
 * navigation drawer to other screens. On a connection it posts the stored credentials to the
 * dashboard endpoint. A successful reply fills the badges and charge total, and then chains
 * load_test_suggest and load_winner, which fill the suggested-test strip and the monthly winner
 * list. Every request posts the stored username and password as form parameters through one shared
 * Volley queue. The methods also share the request and dialog_load fields, which each call
 * replaces with its own objects. A separate two-step dialog sends and then checks a mobile
 * confirmation code, and on success it restarts the activity.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is the drawer host and the network client for the home screen. Its fields hold the
 * logged-in user's data, which onCreate loads once, and the parallel arrays and lists that back
 * the winner list and the suggested-test strip.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set to the application context in onCreate and used later to build the avatar cache path.
     * Being static, it is shared by every instance of this activity.
     */
    private static Context context;
    private static Activity activity;
    /**
     * di is the no-connection dialog, di_confirm_mobile is the mobile confirmation dialog and
     * di_winner_info is the winner detail dialog. Each is rebuilt whenever the method that shows
     * it is called.
     */
    private Dialog di,di_confirm_mobile,di_winner_info;
    /**
     * Defaults apply until onCreate or a callback overwrites them. token_firebase stays "0" until
     * the Firebase callback stores a token, and check_planning stays "0" unless the
     * user_scheduling table supplies a value. presenter_code stays null until a successful
     * dashboard reply.
     */
    private String token_firebase = "0",device_model = "",full_name,presenter_code,current_mobile,check_planning = "0",avatar="",password,username;
    private Typeface font_iransans, font_dastnevis;
    private TextView tv_total_charge,badge_ticket,badge_message,badge_basket,badge_objection,badge_basket_pay;
    /**
     * One progress dialog reference is shared by every network method. Each method that shows a
     * dialog assigns a new instance here, and response handlers call dismiss on whatever instance
     * the field holds when the reply arrives.
     */
    private ProgressDialog dialog_load;
    private LinearLayout ln_charge,ln_confirm_mobile;
    private ListView list_winner;
    /**
     * Four parallel arrays indexed by list position, filled by load_winner from the same JSON row.
     * The list click handler reads user_winner_id[position], so all four must keep the same length
     * and order.
     */
    private String[] user_winner_id,score_winner,name_winner,avatar_winner;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * All requests in this class go through this one queue, which is built once in onCreate. It is
     * built with a custom stack on older API levels and the default stack otherwise.
     */
    private RequestQueue requestQueue;
    /**
     * Holds only the most recently built request. Each network method overwrites it before
     * enqueueing, and requests already queued still run.
     */
    private StringRequest request;
    private String user_id;
    private Button btn_confirm_mobile;
    private CountDownTimer countdowntimer;
    public boolean continue_or_stop;
    private ImageView img_pergas_leo,img_pergas21,img_pergas_mystery,img_racescore,img_pergas_window,img_pergas_spin;
    private TextView tv_btn_score,tv_btn_window;
    /**
     * Local SQLite helper that gives onCreate the user row and the user_test and user_scheduling
     * tables. exit_account and the mobile confirmation also write the user table's status through
     * it.
     */
    DbHelper mydb;
    private NavigationView navigationView;
    Dialog dialog_dotest_status;
    private String type_content_packge;
    public Handler mHandler;
    CircularImageView circularImageView;
    CountDownTimer timer;
    NavigationView nvDrawer;
    /**
     * Source of every endpoint URL used here, read as fields such as url_dashboard and
     * url_dashboard_winner_monthly.
     */
    ApiUrl apiUrl=new ApiUrl();
    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable. onBackPressed
     * reads it to decide between warning and exiting.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Six parallel lists, one entry per suggested test, appended to by load_test_suggest. They are
     * handed as a group to RecyclerViewAdapter, so an index refers to the same test in every list.
     */
    ArrayList<String> ar_test_id=new ArrayList<String>();
    ArrayList<String> ar_test_name=new ArrayList<String>();
    ArrayList<String> ar_test_type=new ArrayList<String>();
    ArrayList<String> ar_test_type_title=new ArrayList<String>();
    ArrayList<String> ar_lesson=new ArrayList<String>();
    ArrayList<String> ar_date_expire=new ArrayList<String>();
    /**
     * Setup order matters here. The user must be resolved first, because later requests and the
     * avatar path depend on username, password and avatar. The drawer and menu are built before
     * the dashboard request, because its reply writes into nav_Menu and the badge views. The early
     * return on the login path stops all further setup.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Captured before any network or file work, because the avatar lookup below builds its
        // cache path from this context.
        context = getApplicationContext();
        activity = activity;
        // A TimerUpdateTime service is started on every creation of this activity, including each
        // self-restart done with finish() and startActivity.
        Intent intent = new Intent(this,TimerUpdateTime.class);
        startService(intent);
        // On API 16 to 19 the queue uses a HurlStack built with TLSSocketFactory. If building that
        // factory throws either checked exception, the stack falls back to a plain HurlStack, so a
        // queue is always created.
        if(android.os.Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            HttpStack stack;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, stack);
        }
        else{
            // Newer API levels use Volley's default stack.
            requestQueue = Volley.newRequestQueue(this);
        }
        list_winner = (ListView) findViewById(R.id.list_score_monthly);
        mydb=new DbHelper(MainActivity.this);
        // Fields are read from cursor, not cursor_active: column 0 is user id, 1 username, 2
        // password, 3 and 4 first and last name, 5 mobile, and 8 avatar. cursor_active only
        // decides whether any active user exists.
        Cursor cursor = mydb.query_user();
        Cursor cursor_active = mydb.query_user_active();
        // An active row must exist to stay on this screen. A null or empty cursor_active sends the
        // user to Login.
        if(cursor_active != null && cursor_active.getCount() > 0) {
            user_id = cursor.getString(0);
            username = cursor.getString(1);
            password = cursor.getString(2);
            current_mobile = cursor.getString(5);
            full_name = cursor.getString(3) + " " + cursor.getString(4);
            // avatar keeps its field default when column 8 is null.
            if (cursor.getString(8) != null)
                avatar = cursor.getString(8);
        }
        else {
            // Both cursors are closed before finish(). The return prevents the rest of onCreate
            // from touching views or credentials that were never loaded.
            Intent i_login = new Intent(getApplicationContext(), Login.class);
            startActivity(i_login);
            cursor.close();
            cursor_active.close();
            finish();
            return;
        }
        cursor.close();
        cursor_active.close();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ln_charge = (LinearLayout)findViewById(R.id.ln_charge);
        ln_confirm_mobile = (LinearLayout)findViewById(R.id.ln_alert_confirm);
        btn_confirm_mobile = (Button)findViewById(R.id.btn_dialog_confirm);
        tv_total_charge = (TextView)findViewById(R.id.tv_charge);
        img_pergas21 = (ImageView)findViewById(R.id.img_pergas21);
        img_pergas_leo = (ImageView)findViewById(R.id.img_pergas_leo);
        img_pergas_mystery = (ImageView)findViewById(R.id.img_pergas_mystery);
        img_racescore = (ImageView)findViewById(R.id.img_pergas_racescore);
        img_pergas_window = (ImageView)findViewById(R.id.img_pergas_window);
        img_pergas_spin = (ImageView)findViewById(R.id.img_pergas_spin);
        tv_btn_score = (TextView)findViewById(R.id.tv_btn_score);
        tv_btn_window = (TextView)findViewById(R.id.tv_btn_window);

        // The two tab labels switch the winner list between the "score" and "window" endpoints.
        // Colors mark the active tab: white for the selected tab and grey for the other.
        tv_btn_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_winner("score");
                tv_btn_score.setTextColor(Color.parseColor("#ffffff"));
                tv_btn_window.setTextColor(Color.parseColor("#555555"));
            }
        });
        tv_btn_window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_winner("window");
                tv_btn_score.setTextColor(Color.parseColor("#555555"));
                tv_btn_window.setTextColor(Color.parseColor("#ffffff"));
            }
        });
        // Each image tile opens its own race or feature screen directly, with no network call.
        img_pergas21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_race_kh = new Intent(getApplicationContext(),RaceQ.class);
                startActivity(i_race_kh);
            }
        });
        img_pergas_leo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_race_leo = new Intent(getApplicationContext(),RaceEnglish.class);
                startActivity(i_race_leo);
            }
        });
        img_racescore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_race_score = new Intent(getApplicationContext(),RaceScore.class);
                startActivity(i_race_score);
            }
        });
        img_pergas_mystery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_race_mystery = new Intent(getApplicationContext(),RaceMystery.class);
                startActivity(i_race_mystery);
            }
        });
        img_pergas_window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "gototab" extra tells the target screen which tab to open first. UserPosts
                // and SpinChanse get "tab1", while Payment and Packages below get "tab2".
                Intent intent = new Intent(MainActivity.this,UserPosts.class);
                Bundle bundle = new Bundle();
                bundle.putString("gototab", "tab1");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        img_pergas_spin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,SpinChanse.class);
                Bundle bundle = new Bundle();
                bundle.putString("gototab", "tab1");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Opens the confirmation dialog with the mobile number read from column 5 of the user row.
        // The user can change the number in the dialog before sending.
        btn_confirm_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_confirm_mobile(current_mobile);
            }
        });
        ln_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,Payment.class);
                Bundle bundle = new Bundle();
                bundle.putString("gototab", "tab2");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // A row left in user_test marks an exam in progress. The first row's columns 0, 1 and 2
        // give the exam id, test id and test type.
        if(mydb.check_table("user_test")) {
            SQLiteDatabase db_check_hw = mydb.getWritableDatabase();
            // The query reads the whole table, but only the first row is used.
            Cursor exam_user_rs = db_check_hw.rawQuery("select * from user_test",null);
            exam_user_rs.moveToFirst();
            if(exam_user_rs != null) {
                if (exam_user_rs.getCount() > 0) {
                    final String exam_id_do = exam_user_rs.getString(0);
                    final String test_id_do = exam_user_rs.getString(1);
                    final String test_type = exam_user_rs.getString(2);
                    // custom dialog
                    dialog_dotest_status = new Dialog(this);
                    dialog_dotest_status.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog_dotest_status.setContentView(R.layout.dialog_dotest_status_main);
                    TextView tv_test = (TextView)dialog_dotest_status.findViewById(R.id.tv_test);
                    // Four type values map to a label plus the test id. Any other type leaves the
                    // text as the layout sets it, and tapping it still opens FinishExam.
                    if(test_type.equals("test"))
                        tv_test.setText("آزمون  چهار گزینه ای کد : "+test_id_do);
                    else if(test_type.equals("test_order"))
                        tv_test.setText("آزمون  تمرینی کد : "+test_id_do);
                    else if(test_type.equals("test_full"))
                        tv_test.setText("آزمون  ترکیبی کد : "+test_id_do);
                    else if(test_type.equals("test_desc"))
                        tv_test.setText("آزمون  تشریحی کد : "+test_id_do);

                    // FinishExam receives the test id, exam id and type from the stored row under
                    // the keys test_id, exam_id and type_exam.
                    tv_test.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MainActivity.this, FinishExam.class);
                            intent.putExtra("test_id", test_id_do);
                            intent.putExtra("exam_id", exam_id_do);
                            intent.putExtra("type_exam", test_type);
                            startActivity(intent);
                        }
                    });
                    // The dialog cannot be dismissed by back or an outside tap, and its layout has
                    // no close action in this code. Tapping the text is the way forward.
                    dialog_dotest_status.setCancelable(false);
                    dialog_dotest_status.show();
                }
                exam_user_rs.close();
            }

        }

        // check_planning takes column 1 of the first user_scheduling row for this user id. With no
        // matching row it stays "0", and the planning menu item stays in the state the menu
        // resource gives it.
        if(mydb.check_table("user_scheduling")) {
            SQLiteDatabase db_sc = mydb.getWritableDatabase();
            Cursor check_sc_rs = db_sc.rawQuery("select * from user_scheduling where user_id = ?", new String[]{String.valueOf(user_id)});
            check_sc_rs.moveToFirst();
            if (check_sc_rs != null && check_sc_rs.getCount() > 0) {
                check_planning = check_sc_rs.getString(1);
            }
            check_sc_rs.close();
        }

        // Both faces are loaded from assets. font_iransans styles the header name and the basket
        // badge, and font_dastnevis styles the offer tile titles.
        font_iransans = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        font_dastnevis = Typeface.createFromAsset(getAssets(), "fonts/aviny.ttf");
        // mDrawerLayout must be assigned before setupDrawerContent runs, because that listener
        // calls closeDrawers on it after every item tap.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        nvDrawer = (NavigationView) findViewById(R.id.nav_view);
        setupDrawerContent(nvDrawer);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle connects the toolbar's home button to the drawer. syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Forces right-to-left layout on the whole window, whatever the device locale is.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View hView =  navigationView.getHeaderView(0);
        Menu nav_Menu = navigationView.getMenu();
        // Uses the locally cached planning flag so the menu item can appear before the server
        // replies. The dashboard reply sets the item's visibility again.
        if (check_planning.equals("1"))
            nav_Menu.findItem(R.id.nav_planning).setVisible(true);

        // The token arrives asynchronously. A failed task leaves token_firebase at "0". A
        // successful one stores the token and sends it to the server with set_token_firebase.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                token_firebase = task.getResult().getToken();
                set_token_firebase(token_firebase);
            }
        });
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // With no connection, the dashboard request is not sent and a blocking retry dialog
        // appears instead. The avatar, header and tile setup below still run.
        if (isNetworkAvailable()) {
            // Joins manufacturer, model, release string and the name of one VERSION_CODES field
            // with "__" separators. The field is the one at index SDK_INT in the array that
            // getFields returns.
            device_model = Build.MANUFACTURER+"__"+Build.MODEL + "__"+Build.VERSION.RELEASE + "__"+Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
            // Sent once per onCreate. getParams is evaluated when Volley builds the body, so
            // token_firebase is sent as "0" unless the Firebase callback has already stored a
            // token.
            request = new StringRequest(Request.Method.POST, apiUrl.url_dashboard, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        // The "success" field picks the branch. "success" fills the dashboard,
                        // "incorrect_password" and "notfound" can log the user out, and any other
                        // value shows an error toast. A missing key throws JSONException, which is
                        // caught and printed.
                        String success = response.getString("success");
                        if (success.equals("success")) {
                            presenter_code = response.getString("presenter_code");
                            // badge_ticket, badge_message and badge_basket_pay are assigned in
                            // onCreateOptionsMenu. This handler therefore relies on the options
                            // menu having been created before the reply arrives.
                            badge_ticket.setText(response.getString("count_ticket"));
                            badge_message.setText(response.getString("count_message"));
                            // Passes the server's race hour and minutes to the local database with
                            // the fixed arguments "1" and "dashboard".
                            mydb.query_racing(response.getString("race_hour"),response.getString("race_minutes"),"1","dashboard");
                            // Each badge is made visible only for a non-zero count. A count of "0"
                            // leaves it in its layout state.
                            if (!response.getString("count_message").equals("0")) {
                                badge_message.setVisibility(View.VISIBLE);
                            }

                            if (!response.getString("count_ticket").equals("0")) {
                                badge_ticket.setVisibility(View.VISIBLE);
                            }

                            if (!response.getString("count_package_not_pay").equals("0")) {
                                badge_basket_pay.setVisibility(View.VISIBLE);

                            }

                            tv_total_charge.setText(response.getString("total_charge"));

                            // A value of "0" means the mobile number is unconfirmed, and it
                            // reveals the banner whose button opens dialog_confirm_mobile.
                            if(response.getString("check_confirm_mobile").equals("0")) {
                                ln_confirm_mobile.setVisibility(View.VISIBLE);
                            }

                            // The basket badge is the action view of the drawer's nav_basket_vip
                            // item, not a toolbar view. It is looked up here and styled each time
                            // a non-zero count arrives. For a count of 5 the text becomes "5"
                            // followed by the fixed label.
                            if(!response.getString("count_basket").equals("0")) {
                                badge_basket = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().
                                        findItem(R.id.nav_basket_vip));
                                badge_basket.setGravity(Gravity.CENTER_VERTICAL);
                                badge_basket.setTypeface(font_iransans, Typeface.BOLD);
                                badge_basket.setTextColor(getResources().getColor(R.color.colorAccent));
                                badge_basket.setText(response.getString("count_basket") + " سوال ");
                            }

                            // check planning
                            mydb.check_user_scheduling(user_id, response.getString("check_planning"));
                            if(response.getString("check_planning").equals("1"))
                                nav_Menu.findItem(R.id.nav_planning).setVisible(true);
                            else
                                nav_Menu.findItem(R.id.nav_planning).setVisible(false);

                            nav_Menu.findItem(R.id.nav_planning).setVisible(true);

                            // The chained loads start only after a successful dashboard reply.
                            // Both reuse username and password, and load_winner replaces
                            // dialog_load with its own progress dialog.
                            dialog_load.dismiss();
                            load_test_suggest();
                            load_winner("score");
                        }
                        else if (success.equals("incorrect_password")) {
                            if (!response.getString("password").equals(password))
                                exit_account();
                        }
                        else if (success.equals("notfound")) {
                            exit_account();
                        } else {
                            Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // Network errors are ignored. The progress dialog for this request is cancelable,
                // so the user can dismiss it.
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The form fields are username, password, the current Firebase token and the
                    // device string built above.
                    HashMap param = new HashMap();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("token_firebase", token_firebase);
                    param.put("device_model", device_model);
                    return param;
                }
            };
            requestQueue.add(request);
            // Shown after enqueueing, which is fine because Volley delivers responses on the main
            // thread. A reply therefore cannot be handled before this onCreate code finishes and
            // show() has run.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری ...");
            dialog_load.setCancelable(true);
            dialog_load.show();
        } else {
            dialog_connection();
        }

        circularImageView = (CircularImageView) hView.findViewById(R.id.user_logo);

        // The avatar is looked up as a file named by the stored avatar value inside the cache's
        // img folder. If that file exists it is decoded and shown; otherwise the default user
        // drawable is set as the background.
        File img_check = new File(context.getCacheDir() + "/img/" +avatar);
        if(img_check.exists()){
            Bitmap pro_img = BitmapFactory.decodeFile(img_check.getAbsolutePath());
            circularImageView.setImageBitmap(pro_img);
        }
        else{
            circularImageView.setBackgroundResource(R.drawable.user_m);
        }
        // The avatar and the name in the drawer header both open Profile.
        circularImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Profile.class));
            }
        });

        TextView flname = (TextView)hView.findViewById(R.id.flname);
        flname.setText(full_name);
        flname.setTypeface(font_iransans);
        flname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),Profile.class));
            }
        });
        // The four offer tiles below only style their titles with font_dastnevis and launch a
        // screen. They do not depend on the dashboard reply.
        LinearLayout ln_test_offer = (LinearLayout)findViewById(R.id.ln_test_offer);
        TextView tv_title_offer_test = (TextView)findViewById(R.id.tv_title_offer_test);
        tv_title_offer_test.setTypeface(font_dastnevis);
        ln_test_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),AllExam.class);
                startActivity(intent);
            }
        });

        LinearLayout ln_test_custom_offer = (LinearLayout)findViewById(R.id.ln_test_custom_offer);
        TextView tv_title_offer_test_custom = (TextView)findViewById(R.id.tv_title_offer_test_custom);
        tv_title_offer_test_custom.setTypeface(font_dastnevis);
        ln_test_custom_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),TestOrder.class);
                startActivity(intent);
            }
        });

        LinearLayout ln_test_desc_offer = (LinearLayout)findViewById(R.id.ln_test_desc_offer);
        TextView tv_title_offer_test_desc = (TextView)findViewById(R.id.tv_title_offer_test_desc);
        tv_title_offer_test_desc.setTypeface(font_dastnevis);
        ln_test_desc_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),TestDescript.class);
                startActivity(intent);
            }
        });

        LinearLayout ln_my_score = (LinearLayout)findViewById(R.id.ln_my_score);
        TextView tv_title_my_score = (TextView)findViewById(R.id.tv_title_my_score);
        tv_title_my_score.setTypeface(font_dastnevis);
        ln_my_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),Score.class);
                startActivity(intent);
            }
        });

        LinearLayout ln_my_package = (LinearLayout)findViewById(R.id.ln_my_package);
        TextView tv_title_my_package = (TextView)findViewById(R.id.tv_title_my_package);
        tv_title_my_package.setTypeface(font_dastnevis);
        ln_my_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,Packages.class);
                Bundle bundle = new Bundle();
                bundle.putString("gototab", "tab2");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The position indexes user_winner_id from the most recent load_winner reply, so a click
        // opens details for the row as currently loaded.
        list_winner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dialog_user_info_winner(user_winner_id[position]);
            }
        });
    }

    /**
     * Sends the Firebase token to its own endpoint. It is called only from the token callback in
     * onCreate. Nothing happens when the device is offline.
     */
    public void set_token_firebase(final String token_fr) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_dashboard_set_token, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        // The "success" value is read but not used. Only a missing key, which
                        // throws JSONException, has any effect, and that exception is caught and
                        // printed.
                        response.getString("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This dismisses whichever progress dialog dialog_load holds when the reply
                    // comes. This method does not create one of its own.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap param = new HashMap();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("token_firebase", token_fr);
                    return param;
                }
            };
            // DefaultRetryPolicy(50000, 1, 1.0f) sets a 50 s first timeout and allows one retry.
            // Volley grows the timeout by timeout × multiplier, so the retry waits up to 100 s.
            request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
            requestQueue.add(request);
        }
    }

    /**
     * Two steps run inside one dialog. The first button sends a code to the number in edt_mobile.
     * After that succeeds, the code row appears and the second button submits the code. A
     * successful check marks the local user confirmed and restarts the activity.
     */
    public void dialog_confirm_mobile(final  String mobile){
        di_confirm_mobile = new Dialog(this);
        di_confirm_mobile.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_confirm_mobile.setContentView(R.layout.dialog_confirm_mobile);

        final EditText edt_mobile = (EditText)di_confirm_mobile.findViewById(R.id.txt_mobile);
        final EditText edt_code = (EditText)di_confirm_mobile.findViewById(R.id.txt_code);
        final Button btn_send_code = (Button)di_confirm_mobile.findViewById(R.id.btn_send_code);
        final Button btn_confirm = (Button)di_confirm_mobile.findViewById(R.id.btn_confirm);
        final LinearLayout ln_confirm = (LinearLayout)di_confirm_mobile.findViewById(R.id.ln_code_confirm);

        // The field is prefilled with the mobile number from the local user row and can be edited
        // before sending.
        edt_mobile.setText(mobile);

        btn_send_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is trimmed and captured at click time, so getParams sends the value
                // as it was when the button was pressed.
                final String mobile_confirm = edt_mobile.getText().toString().trim();
                if (isNetworkAvailable()) {
                    request = new StringRequest(Request.Method.POST, apiUrl.url_confirm_code_mobile, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject response = new JSONObject(s);
                                // The server answers "true" as a string. Only then is the code row
                                // revealed and the send button locked behind the countdown. In
                                // both branches the server's "message" is shown.
                                if (response.getString("success").equals("true")) {
                                    ln_confirm.setVisibility(View.VISIBLE);
                                    btn_send_code.setEnabled(false);
                                    // A 60 s countdown that ticks once per second keeps the send
                                    // button disabled until onFinish.
                                    countdowntimer = new CountDownTimer(60000, 1000) {

                                        public void onTick(long millisUntilFinished) {

                                            long millis = millisUntilFinished;
                                            // Minutes modulo 60 and seconds modulo 60, each padded
                                            // to two digits. With 59000 ms left, 59000 ms is 0
                                            // minutes and 59 seconds, which gives "00:59".
                                            String hms = String.format("%02d:%02d",
                                                    TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                                                    TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                                            btn_send_code.setText(hms + " ثانیه ");
                                        }

                                        // Re-enables the button and changes its label to the
                                        // resend text, so the user can ask for a new code.
                                        public void onFinish() {

                                            btn_send_code.setEnabled(true);
                                            btn_send_code.setText("ارسال مجدد کد");
                                        }
                                    }.start();
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            HashMap param = new HashMap();
                            param.put("username", username);
                            param.put("password", password);
                            param.put("mobile", mobile_confirm);
                            return param;
                        }
                    };
                    request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
                    requestQueue.add(request);
                    // A non-cancelable wait dialog. Back cannot close it, and its negative button
                    // is the only way out before the reply arrives.
                    dialog_load = new ProgressDialog(MainActivity.this);
                    dialog_load.setMessage("لطفا صبر کنید ...");
                    dialog_load.setCancelable(false);
                    dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بستن", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog_load.dismiss();
                        }
                    });
                    dialog_load.show();
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد", Toast.LENGTH_LONG).show();
                }

            }
        });



        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code_confirm = edt_code.getText().toString().trim();
                if (isNetworkAvailable()) {
                    request = new StringRequest(Request.Method.POST, apiUrl.url_confirm_mobile, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject response = new JSONObject(s);
                                // On success, the local user row matching username gets status
                                // "1". The onCreate after the restart then reads that updated row.
                                if (response.getString("success").equals("true")) {
                                    SQLiteDatabase db_user = mydb.getWritableDatabase();
                                    ContentValues values_user = new ContentValues();
                                    values_user.put("status", "1");
                                    db_user.update("user", values_user,
                                            "username=?", new String[]{String.valueOf(username)});
                                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                    alertDialog.setMessage(response.getString("message"));
                                    // Restarting the activity re-runs onCreate with the same
                                    // intent, so the dashboard request is sent again.
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "متوجه شدم",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = getIntent();
                                                    finish();
                                                    startActivity(intent);
                                                }
                                            });
                                    alertDialog.show();
                                } else {
                                    Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            HashMap param = new HashMap();
                            param.put("username", username);
                            param.put("password", password);
                            param.put("codeconf", code_confirm);
                            return param;
                        }
                    };
                    request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
                    requestQueue.add(request);
                    dialog_load = new ProgressDialog(MainActivity.this);
                    dialog_load.setMessage("لطفا صبر کنید ...");
                    dialog_load.setCancelable(false);
                    dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بستن", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog_load.dismiss();
                        }
                    });
                    dialog_load.show();
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The dialog is non-cancelable, so this text is its only close action.
        TextView tv_close = (TextView)di_confirm_mobile.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_confirm_mobile.dismiss();
            }
        });
        di_confirm_mobile.setCancelable(false);
        di_confirm_mobile.show();
    }

    /**
     * The result comes from the active network's state. getActiveNetworkInfo returns null when no
     * network is active, and that case counts as unavailable. The ConnectivityManager and
     * NetworkInfo are re-read on every call and stored in fields.
     */
    private boolean isNetworkAvailable()
    {
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo!=null && activeNetworkInfo.isConnected();
    }

    /**
     * Menu items with custom action views do not send their clicks to onOptionsItemSelected by
     * themselves. Each action view therefore gets a listener that forwards its own item. This
     * method also assigns the three badge fields that the dashboard reply writes to.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem menuItem_message = menu.findItem(R.id.btn_message);

        View actionView_message = MenuItemCompat.getActionView(menuItem_message);
        badge_message = (TextView)actionView_message.findViewById(R.id.cart_badge_message);
        actionView_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem_message);
            }
        });

        final MenuItem menuItem_ticket = menu.findItem(R.id.btn_ticket);

        View actionView_ticket = MenuItemCompat.getActionView(menuItem_ticket);
        badge_ticket = (TextView)actionView_ticket.findViewById(R.id.cart_badge_ticket);
        actionView_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem_ticket);
            }
        });

        final MenuItem menuItem_basket_pay = menu.findItem(R.id.btn_basket_pay);
        View actionView_basket_pay = MenuItemCompat.getActionView(menuItem_basket_pay);
        badge_basket_pay = (TextView)actionView_basket_pay.findViewById(R.id.cart_badge_basket_pay);
        actionView_basket_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem_basket_pay);
            }
        });

        // The telegram and instagram items have no badge; only the click forwarding is set.
        final MenuItem menuItem_telegram = menu.findItem(R.id.btn_telegram);
        View actionView_telegram = MenuItemCompat.getActionView(menuItem_telegram);
        actionView_telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem_telegram);
            }
        });

        final MenuItem menuItem_instagram = menu.findItem(R.id.btn_instagram);
        View actionView_instagram = MenuItemCompat.getActionView(menuItem_instagram);
        actionView_instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem_instagram);
            }
        });

        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Any type other than "score" selects the window endpoint. The reply's rows replace the four
     * winner arrays and the list adapter. A new non-cancelable progress dialog is shown for this
     * request, and its close button is the only way to dismiss it early.
     */
    public void load_winner(final String type){
        String url;
        if(type.equals("score"))
            url = apiUrl.url_dashboard_winner_monthly;
        else
            url = apiUrl.url_dashboard_winner_window_monthly;
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        JSONArray jArray = response.getJSONArray("response_winner_monthly");
                        int lenght = jArray.length();
                        // The first element is read before the length is checked. An empty array
                        // throws JSONException, which is caught, so the adapter stays as it was
                        // and the progress dialog is still dismissed.
                        JSONObject jb = jArray.getJSONObject(0);
                        // A first row whose score is the string "false" means there are no
                        // results. An error toast is shown and the previous list is kept.
                        if(!jb.getString("score").equals("false")) {
                            user_winner_id = new String[lenght];
                            score_winner = new String[lenght];
                            name_winner = new String[lenght];
                            avatar_winner = new String[lenght];

                            // Each row fills the same index in all four arrays. For a reply with
                            // three rows, indexes 0 to 2 of every array are set from the same JSON
                            // object.
                            for (int i = 0; i < lenght; i++) {
                                JSONObject jsonData = jArray.getJSONObject(i);
                                user_winner_id[i] = jsonData.getString("user_id");
                                score_winner[i] = jsonData.getString("score");
                                name_winner[i] = jsonData.getString("fullname");
                                avatar_winner[i] = jsonData.getString("avatar");
                            }
                            // A fresh adapter is built on every successful load. The list shows
                            // the new data, and item clicks read the new ids.
                            CustomListComment_winner customListComment_winner = new CustomListComment_winner(MainActivity.this, user_winner_id, name_winner, score_winner, avatar_winner);
                            list_winner.setAdapter(customListComment_winner);
                        }
                        else{
                            Toast.makeText(getApplicationContext(),"خطایی رخ داده است!",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap param = new HashMap();
                    param.put("username", username);
                    param.put("password", password);
                    return param;
                }
            };
            requestQueue.add(request);
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بستن", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        } else {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The dialog is shown right away with a loading box. The details request for the tapped
     * winner's user id fills the text views when it returns. Offline, the connection dialog opens
     * and the winner dialog still shows without data.
     */
    public void dialog_user_info_winner(final String user_id_winner) {
        di_winner_info = new Dialog(this);
        di_winner_info.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_winner_info.setContentView(R.layout.dialog_winner_info);
        TextView tv_close = (TextView)di_winner_info.findViewById(R.id.tv_close_dialog);
        final LinearLayout lnl_box_load = (LinearLayout) di_winner_info.findViewById(R.id.lnl_box_load);
        final TextView tv_fullname = (TextView)di_winner_info.findViewById(R.id.tv_title_dialog);
        final TextView v_total_score = (TextView) di_winner_info.findViewById(R.id.tv_total_score);
        final TextView v_total_score_month = (TextView) di_winner_info.findViewById(R.id.tv_score_month);
        final TextView v_education_name = (TextView)  di_winner_info.findViewById(R.id.tv_education_name);
        final TextView v_garde = (TextView) di_winner_info.findViewById(R.id.tv_garde);
        final TextView v_test_win = (TextView) di_winner_info.findViewById(R.id.tv_test_win);
        final TextView v_count_test = (TextView) di_winner_info.findViewById(R.id.tv_count_test);
        final TextView v_pergas21 = (TextView) di_winner_info.findViewById(R.id.tv_pergas21);
        final TextView v_pergasleo = (TextView) di_winner_info.findViewById(R.id.tv_pergasleo);
        final TextView v_count_comment = (TextView) di_winner_info.findViewById(R.id.tv_count_comment);
        final TextView v_mystery = (TextView) di_winner_info.findViewById(R.id.tv_mystery);
        final ImageView img_avatar = (ImageView)di_winner_info.findViewById(R.id.avatar);
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_dashboard_winner_info, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        String success = response.getString("success");
                        // A value other than "true" leaves the fields empty and shows a not-found
                        // toast.
                        if (success.equals("true")) {
                            tv_fullname.setText(response.getString("fullname"));
                            v_total_score.setText(response.getString("total_score"));
                            v_total_score_month.setText(response.getString("total_score_month"));
                            v_education_name.setText(response.getString("education_name"));
                            v_garde.setText(response.getString("garde"));
                            v_test_win.setText(response.getString("test_win"));
                            v_count_test.setText(response.getString("count_test"));
                            v_pergas21.setText(response.getString("pergas21"));
                            v_pergasleo.setText(response.getString("pergasleo"));
                            v_count_comment.setText(response.getString("count_comment"));
                            v_mystery.setText(response.getString("mystery"));
                            // Picasso fetches the avatar from the URL in the reply and sets it
                            // into the dialog's image view when it loads.
                            Picasso.with(MainActivity.this).load(response.getString("avatar")).into(img_avatar);
                        } else {
                            Toast.makeText(MainActivity.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The loading box is hidden after any parsed or failed-to-parse reply. Network
                    // errors leave it visible.
                    lnl_box_load.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap param = new HashMap();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("user_id", user_id_winner);
                    return param;
                }
            };
            requestQueue.add(request);
            lnl_box_load.setVisibility(View.VISIBLE);
        } else {
            dialog_connection();
        }

        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_winner_info.dismiss();
            }
        });
        // Unlike the confirmation dialog, this one can be dismissed by back or an outside tap as
        // well as by the close text.
        di_winner_info.setCancelable(true);
        di_winner_info.show();
    }
    /**
     * Menu ids map to screens or external links. Each handled id returns true; anything else falls
     * through to the superclass. Clicks on action views arrive here through the listeners set in
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.btn_message) {
            startActivity(new Intent(getApplicationContext(), Messages.class));
            return true;
        }
        if (id == R.id.btn_telegram) {
            Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=sample_channel"));
            startActivity(telegram);
            return true;
        }
        // First tries the view intent restricted to the instagram package. If no activity can
        // handle it, ActivityNotFoundException is caught and the same profile is opened through a
        // plain web URL.
        if (id == R.id.btn_instagram) {
            Uri uri = Uri.parse("http://instagram.com/_u/sample_channel");
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

            likeIng.setPackage("com.instagram.android");

            try {
                startActivity(likeIng);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/sample_channel")));
            }
            return true;
        }
        if (id == R.id.btn_ticket) {
            startActivity(new Intent(getApplicationContext(), Ticket.class));
            return true;
        }
        if (id == R.id.btn_basket_pay) {
            startActivity(new Intent(getApplicationContext(), Payment.class));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an invitation text with the app link and presenter_code and shows a chooser. Before a
     * successful dashboard reply presenter_code is null, and string concatenation writes it as
     * "null".
     */
    private void shareApplication() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TEXT, "از لینک زیر برنامه رو نصب کن و از خدمات متنوعش استفاده کن"+"\nhttps://app.example/home/app"+"\nکد معرف: "+presenter_code);
        startActivity(Intent.createChooser(intent, "دعوت دوستان"));
    }
    private DrawerLayout mDrawerLayout;
    /**
     * Drawer taps go through selectDrawerItem and then close the drawer. The listener always
     * returns true, which tells the NavigationView the item was handled.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });
    }
    /**
     * Each drawer id starts one screen. Any id not listed, such as nav_share, falls to the default
     * case and starts another MainActivity.
     */
    public void selectDrawerItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_basket_vip:
                startActivity(new Intent(getApplicationContext(), BasketTestList.class));
                break;
            case R.id.nav_pay_list:
                startActivity(new Intent(getApplicationContext(), Payment.class));
                break;
            case R.id.nav_profile:
                startActivity(new Intent(getApplicationContext(), Profile.class));
                break;
            case R.id.nav_notif:
                startActivity(new Intent(getApplicationContext(), Messages.class));
                break;
            case R.id.nav_textbook:
                startActivity(new Intent(getApplicationContext(), Textbooks.class));
                break;
            case R.id.nav_my_panel:
                startActivity(new Intent(getApplicationContext(), Mypanels.class));
                break;
            case R.id.nav_planning:
                startActivity(new Intent(getApplicationContext(), Scheduling.class));
                break;

            case R.id.nav_pergas_21:
                startActivity(new Intent(getApplicationContext(), RaceQ.class));
                break;
            case R.id.nav_pergas_leo:
                startActivity(new Intent(getApplicationContext(), RaceEnglish.class));
                break;
            case R.id.nav_mystery:
                startActivity(new Intent(getApplicationContext(), RaceMystery.class));
                break;
            case R.id.nav_racescore:
                startActivity(new Intent(getApplicationContext(), RaceScore.class));
                break;
            case R.id.nav_userpost:
                startActivity(new Intent(getApplicationContext(), UserPosts.class));
                break;
            case R.id.nav_package:
                startActivity(new Intent(getApplicationContext(), Packages.class));
                break;
            case R.id.nav_homework:
                startActivity(new Intent(getApplicationContext(), HomeWork.class));
                break;
            case R.id.nav_ticket:
                startActivity(new Intent(getApplicationContext(), Ticket.class));
                break;
            case R.id.nav_objection:
                startActivity(new Intent(getApplicationContext(), ObjectionQuestion.class));
                break;
            case R.id.nav_score:
                startActivity(new Intent(getApplicationContext(), Score.class));
                break;
            case R.id.nav_favorite_q:
                startActivity(new Intent(getApplicationContext(), FavoriteQ.class));
                break;
            case R.id.nav_aboutus:
                startActivity(new Intent(getApplicationContext(), About.class));
                break;
            case R.id.nav_faq:
                startActivity(new Intent(getApplicationContext(), FAQ.class));
                break;
            case R.id.nav_test:
                startActivity(new Intent(getApplicationContext(), Test.class));
                break;
            case R.id.nav_my_exam:
                startActivity(new Intent(getApplicationContext(), AllExam.class));
                break;
            case R.id.nav_debugging:
                startActivity(new Intent(getApplicationContext(), Debugging.class));
                break;
            case R.id.nav_test_order:
                startActivity(new Intent(getApplicationContext(),TestOrder.class));
                break;
            case R.id.nav_test_descript:
                startActivity(new Intent(getApplicationContext(),TestDescript.class));
                break;
            default:

            {startActivity(new Intent(getApplicationContext(), MainActivity.class));

            }
        }

        // Unchecking the tapped item keeps the drawer from leaving it highlighted after the new
        // screen opens.
        menuItem.setChecked(false);
    }

    /**
     * Wrapping the base context lets the Calligraphy library apply its font settings to the views
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The retry button restarts the activity, which repeats the local user check and the network
     * test in onCreate. The dialog cannot be cancelled, so retrying is the only way past it.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btnretry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btnretry.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Signs the user out locally and opens Login. This activity is not finished here.
     */
    public void exit_account(){
        SQLiteDatabase db_get_user = mydb.getWritableDatabase();
        ContentValues values_exit = new ContentValues();
        values_exit.put("status","2");
        // With a null where clause, the update sets status "2" on every row of the user table, not
        // only the current user's row.
        db_get_user.update("user", values_exit,
                null, null);
        startActivity(new Intent(getApplicationContext(), Login.class));
    }

    /**
     * Loads suggested tests once the dashboard reply succeeds. Nothing happens offline, and this
     * method shows no progress dialog of its own.
     */
    public void load_test_suggest(){
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_dashboard_load_suggest_test, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONObject response = new JSONObject(s);
                        JSONArray jArray = response.getJSONArray("response_test_suggest");
                        // Reading element 0 of an empty array throws JSONException, which is
                        // caught, so the strip stays hidden. A test_id of "false" in the first row
                        // also leaves it hidden.
                        JSONObject jb = jArray.getJSONObject(0);
                        int lenght = jArray.length();
                        if(!jb.getString("test_id").equals("false")) {
                            // Rows are appended to the six shared lists; the lists are not cleared
                            // first. A reply with two rows adds two entries to each list at
                            // matching indexes.
                            for (int i = 0; i < lenght; i++) {
                                JSONObject jsonData = jArray.getJSONObject(i);
                                ar_test_id.add(jsonData.getString("test_id"));
                                ar_test_name.add(jsonData.getString("test_name"));
                                ar_test_type.add(jsonData.getString("test_type"));
                                ar_test_type_title.add(jsonData.getString("test_type_title"));
                                ar_lesson.add(jsonData.getString("lesson"));
                                ar_date_expire.add(jsonData.getString("date_expire"));
                            }
                            // The adapter is attached before the strip is made visible, so the
                            // strip appears with its content already bound.
                            initRecyclerView();
                            LinearLayout ln_test_suggest = (LinearLayout) findViewById(R.id.ln_test_suggest);
                            ln_test_suggest.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // load_winner runs right after this request is queued and replaces
                    // dialog_load. This call dismisses whichever progress dialog the field holds
                    // when the suggestions arrive.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap param = new HashMap();
                    param.put("username", username);
                    param.put("password", password);
                    return param;

                }
            };
            requestQueue.add(request);
        }
    }
    private void initRecyclerView(){
        final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scroll_suggest_test);
        // The scroll runs in a posted runnable, so it happens after layout, when the content width
        // is known. It moves the view to its right edge, where the right-to-left layout begins.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
        // A horizontal layout that is not reversed. The order of items follows the order of the
        // lists.
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView recyclerview = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerview.setLayoutManager(layoutManager);
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, ar_test_id, ar_test_name, ar_test_type,ar_test_type_title,ar_lesson,ar_date_expire);
        recyclerview.setAdapter(adapter);
    }
    /**
     * List adapter for the winner rows. It reads the parallel arrays by position and keeps its own
     * references to the arrays it was given.
     */
    class CustomListComment_winner extends ArrayAdapter<String> {
        private Activity context;
        private String[] user_winner_id;
        private String[] arr_name_winner;
        private String[] arr_score_winner;
        private String[] arr_avatar_winner;

        public CustomListComment_winner(Activity context, String[] user_winner_id, String[] arr_name_winner, String[] arr_score_winner, String[] arr_avatar_winner) {
            // The superclass receives arr_name_winner, so the item count equals the length of the
            // names array. The other arrays must be at least that long.
            super(context, R.layout.list_scoremonthly, arr_name_winner);
            this.context = context;
            this.user_winner_id = user_winner_id;
            this.arr_name_winner = arr_name_winner;
            this.arr_score_winner = arr_score_winner;
            this.arr_avatar_winner = arr_avatar_winner;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position, and the convertView passed in is not
            // reused.
            View single = context.getLayoutInflater().inflate(R.layout.list_scoremonthly, null, true);
            ImageView v_avatar = (ImageView) single.findViewById(R.id.avatar);
            TextView v_name = (TextView) single.findViewById(R.id.tv_name);
            TextView v_score = (TextView) single.findViewById(R.id.tv_score);
            // Each row loads its avatar URL through Picasso, using the outer activity's
            // application context.
            Picasso.with(getApplicationContext()).load(arr_avatar_winner[position]).into(v_avatar);
            v_name.setText(arr_name_winner[position]);
            v_score.setText(arr_score_winner[position]);


            return single;
        }
    }
    /**
     * The drawer uses the listener that setupDrawerContent installs instead. This implementation
     * of the interface handles nothing and returns false.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return false;
    }

    /**
     * Y-axis label formatter for a chart from the MPAndroidChart library.
     */
    public class MyYAxisValueFormatter implements YAxisValueFormatter {

        private DecimalFormat mFormat;

        public MyYAxisValueFormatter () {
            // The pattern "###" has no fraction digits, so values are rounded with DecimalFormat's
            // default HALF_EVEN mode. 12.5 becomes "12", 13.5 becomes "14", and 12.6 becomes "13".
            mFormat = new DecimalFormat("###");
        }

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {

            return mFormat.format(value);
        }
    }
    /**
     * The first press sets the flag and shows a toast. A second press while the flag is set moves
     * the task to the back, kills this process and calls System.exit, so nothing after those calls
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
            return;
        }

        // a second back press within two seconds exits the app
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "برای خروج از برنامه دوباره دکمه بازگشت را بزنید", Toast.LENGTH_SHORT).show();

        // The handler is created on the main thread and uses that thread's looper. After 2000 ms
        // it clears the flag, so the next press only warns again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
}
