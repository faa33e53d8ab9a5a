/*
 * Shows a paged list of puzzle races loaded from the server, and per race a comment dialog where
 * the user can post text with an optional picture, plus a winners dialog and a help dialog.
 * onCreate reads the stored username and password from DbHelper, builds one Volley queue and calls
 * load_list("0"). Every request is a form POST carrying those credentials, and its callback parses
 * JSON into field arrays that feed an inner ArrayAdapter. The fields request, jsonObject and
 * dialog_load are reused by each loader, so each callback works with whatever they hold when it
 * runs. Picking a picture runs checkPermission, then selectImage and ImagePickerActivity, and
 * onActivityResult stores the result in bitmap for the next send_comment.
 */
package com.zalbedor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.chrisbanes.photoview.PhotoView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RaceMystery extends AppCompatActivity {
     /**
      * Holds the endpoint URLs; each loader reads its own URL field from this instance.
      */
     ApiUrl apiUrl=new ApiUrl();
    /**
     * Overwritten by every loader just before it is added to requestQueue, so it only ever refers
     * to the most recently built request.
     */
    private  StringRequest request;
    /**
     * Created once in onCreate; every later network call enqueues here, so no loader may run
     * before onCreate has built it.
     */
    private RequestQueue requestQueue;
    /**
     * Used in onCreate to read the stored user row whose columns become username, password and
     * avatar.
     */
    DbHelper mydb ;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * Created by load_list and send_comment after enqueueing; the response and error callbacks
     * dismiss whatever dialog this field points to when they run.
     */
    private ProgressDialog dialog_load;
    Dialog di;
    public Handler mHandler;


    /**
     * Hold the last parsed list response; jsonObject is also reassigned by the comment and winner
     * callbacks.
     */
    private JSONArray jsonArray1;
    private JSONObject jsonObject;
    ListView listView;

    /**
     * Parallel arrays: index i of each belongs to race row i of the most recent list response, and
     * they are reallocated on every page load. Item clicks and CustomListt read them by list
     * position.
     */
    private String[]  race_id;
    private String[]  q_number;
    private String[]  title;
    private String[]  count_comment;
    private String[]  count_winner;
    private String[]  date_race;
    private String[]  color_race;
    private String[]  title_number;
    private String[]  text_question;


    //dialog comment
    private Dialog di_race_comment;
    /**
     * Parallel per-comment arrays filled by the comment dialog's response; the strings "n" in the
     * admin and image arrays mark an absent reply or picture.
     */
    private String[]  message_comment;
    private String[]  message_comment_admin;
    private String[]  name_comment;
    private String[]  date_comment;
    private String[]  avatar_comment;
    private String[]  arr_image_comment;


    /**
     * Holds one page button per page, each with a view id equal to its zero-based index, which the
     * shared listener relies on.
     */
    private LinearLayout ln_counter;
    /**
     * Hidden until a response reports pages, then made visible once together with the buttons.
     */
    private LinearLayout ln_paging;

    //dialog winner
    private Dialog di_race_winner;
    /**
     * Parallel arrays of winner names and avatar URLs for the open winners dialog.
     */
    private String[]  name_winner;
    private String[]  avater_winner;

    //di help
    private Dialog di_help;
    private HtmlTextView html_help;

    private static Context context_my;

    //user info
    private String username;
    /**
     * Sent as a plain form field with every request this activity makes.
     */
    private String password;
    private String avatar;

    //image send to server
    public static final int REQUEST_IMAGE = 100;
    public boolean continue_or_stop;
    /**
     * The picture attached to the next comment; null means a text-only comment. It is set in
     * onActivityResult and cleared only after a successful send.
     */
    private Bitmap bitmap = null;
    Uri uri;


    private static final int PICKFILE_RESULT_CODE = 1;

    /**
     * Passed by checkPermission when asking for storage access; onRequestPermissionsResult matches
     * it to continue into selectImage. Being a final int with a constant value lets it serve as a
     * case label there.
     */
    final int ReadExternalRequestCode = 200;
    /**
     * Only handled in onRequestPermissionsResult, where it shows a toast for the outcome.
     */
    final int REQUEST_PERMISSION_CODE = 1000;


    /**
     * Sets up the right-to-left window, a custom action bar title, the request queue and the
     * stored credentials, then loads the first page. The API level annotation matches
     * setLayoutDirection, which exists only from API 17.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_mystery_main);
        // Forces right-to-left layout for the whole window, so horizontal rows such as the page
        // bar start from the right edge.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar bar = getSupportActionBar();

        // The same asset font is also referenced by the CSS injected into the WebViews in the
        // question and help dialogs.
        Typeface custom_font= Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        // A plain TextView is used as the action bar's custom view so the title can carry the
        // asset font and size.
        TextView textView = new TextView(getApplicationContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setText("پرگاس معما");
        textView.setTextSize(21);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(custom_font);
        // Setting display options to only SHOW_CUSTOM clears the other flags, so the home-as-up
        // flag must be enabled afterwards; swapped, the back arrow would be removed.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(textView);
        bar.setDisplayHomeAsUpEnabled(true);

        listView=(ListView)findViewById(R.id.list);
        ln_paging=(LinearLayout)findViewById(R.id.ln_paging);
        ln_counter=(LinearLayout)findViewById(R.id.ln_answer);

        // On API 16 to 19 the default stack is replaced by a HurlStack built on TLSSocketFactory.
        // If that factory cannot be created, it falls back to a plain HurlStack so the queue is
        // still built.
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
            // The cast picks the newRequestQueue overload that takes a custom stack.
            requestQueue = Volley.newRequestQueue(RaceMystery.this, (HttpStack) hurlStack);

        } else {
            requestQueue = Volley.newRequestQueue(RaceMystery.this);
        }



        // Reads columns 1, 2 and 8 without moving the cursor, so it depends on query_user
        // returning a cursor already positioned on the user row.
        mydb=new DbHelper(RaceMystery.this); Cursor cursorrr=mydb.query_user();
        username=cursorrr.getString(1);
        password=cursorrr.getString(2);
        avatar =cursorrr.getString(8);
        cursorrr.close();

        // The position indexes the arrays of the page currently shown, opening that race's
        // comments with its question HTML.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog_race_comment(race_id[position],text_question[position]);
            }
        });


        // Page "0" is the initial load; only this value also opens a comment dialog requested
        // through the launching intent's extras.
        load_list("0");

    }
    /**
     * Shared by all page buttons. The clicked view's id is its zero-based index; it gets the
     * highlight colours while the others are reset, then the one-based page is requested. For
     * example, the third button has id 2 and loads page "3".
     */
    View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            // Casts every child to TextView, which holds because load_list only ever adds
            // TextViews to ln_counter.
            for (int i = 0; i < ln_counter.getChildCount(); i++)
            {
                TextView tv = (TextView) ln_counter.getChildAt(i);
                if (i == id)
                {
                    tv.setBackgroundColor(Color.parseColor("#33CC99"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                }
                else
                {
                    tv.setBackgroundColor(Color.parseColor("#fcb017"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            id=id+1;
            load_list(String.valueOf(id));

        }
    };



    /**
     * POSTs the credentials and page_number, then on success reallocates the race arrays, fills
     * them and sets a new adapter. On the first response that reports pages it also builds the
     * page bar. A first element with race_id "false" shows either a package dialog or a not-found
     * dialog instead. A progress dialog is shown until the response or error arrives, and with no
     * connection the retry dialog opens instead.
     */
    public  void  load_list(final String page_number)
    {
        if (isNetworkAvailable()){
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_mystery_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_race_list");
                        // Element 0 doubles as a status marker: race_id "false" there means no
                        // races. An empty array makes getJSONObject(0) throw, which the catch
                        // below absorbs before the progress dialog is dismissed.
                        int count_test_array =  jsonArray1.length();
                        JSONObject jsnobject = jsonArray1.getJSONObject(0);
                        if (!jsnobject.getString("race_id").equals("false")){

                            // All nine arrays get the response length so index i lines up across
                            // them and with the list position.
                            race_id=   new String[count_test_array] ;
                             q_number=  new String[count_test_array] ;
                            title=  new String[count_test_array] ;
                            count_comment=  new String[count_test_array] ;
                            count_winner= new String[count_test_array] ;
                            date_race=  new String[count_test_array] ;
                            text_question = new String[count_test_array];
                            color_race=  new String[count_test_array] ;
                            title_number=  new String[count_test_array] ;

                                for (int i = 0; i< count_test_array; i++){
                                    JSONObject js = jsonArray1.getJSONObject(i);
                                    race_id[i]= js.getString("race_id");
                                    q_number[i]= js.getString("q_number");
                                    title[i]= js.getString("title");
                                    count_comment[i]= js.getString("count_comment");
                                    count_winner[i]= js.getString("count_winner");
                                    date_race[i]= js.getString("date");
                                    text_question[i]= js.getString("question");
                                    color_race[i]= js.getString("color_race");
                                    title_number[i]= js.getString("title_number");

                                    CustomListt customList = new CustomListt(RaceMystery.this, race_id, q_number, title, text_question, count_comment, count_winner, date_race, color_race, title_number);
                                    listView.setAdapter(customList);
                                }



                            // The page info is a comma-separated string in element 0's "pages";
                            // the number of pieces is the number of buttons. For example "1,2,3"
                            // yields buttons labelled 1 to 3 with ids 0 to 2.
                            JSONArray jj = jsonObject.getJSONArray("response_test_page");
                            JSONObject jsonpage = jj.getJSONObject(0);

                            if (!jsonpage.getString("pages").equals("false")){
                                // Buttons are built only while ln_counter is empty, so loading
                                // later pages keeps the existing bar and the highlight the
                                // listener set.
                                if (ln_counter.getChildCount()==0){
                                    ln_paging.setVisibility(View.VISIBLE);
                                    String[] page = jsonpage.getString("pages").split(",");

                                    for (int i = 0; i < page.length; i++)
                                    {
                                        TextView tv = new TextView(RaceMystery.this);
                                        tv.setId(i);
                                        tv.setText(""+(i+1));
                                        tv.setTextSize(14);
                                        tv.setWidth(80);
                                        tv.setHeight(80);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setPadding(7, 7, 7, 7);
                                        // The first button starts highlighted because the initial
                                        // load shows the first page.
                                        if (i == 0)
                                        {
                                            tv.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            tv.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        }
                                        else
                                        {
                                            tv.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            tv.setTextColor(getResources().getColor(R.color.colorhead));
                                        }
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(10, 10, 10, 10);
                                        tv.setLayoutParams(params);
                                        tv.setOnClickListener(listener);
                                        ln_counter.addView(tv);
                                    }

                                    // Posted so the scroll runs after layout, when the scroll view
                                    // knows its content width; with the right-to-left direction,
                                    // the first buttons sit at the right end.
                                    findViewById(R.id.hz_scroll).post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.hz_scroll);
                                            hsv.fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });

                                }
                            }

                        }

                        else{
                            // Status "package" carries a package_id. The non-cancelable dialog's
                            // only button opens Packages on "tab1" with that id.
                            if (jsnobject.getString("race_id").equals("false") && jsnobject.getString("success").equals("package") ){
                                String pckid=jsnobject.getString("package_id");
                                AlertDialog dlg_error = new AlertDialog.Builder(RaceMystery.this).create();
                                dlg_error.setMessage(jsnobject.getString("message"));
                                dlg_error.setCancelable(false);
                                dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "متوجه شدم",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent=new Intent(RaceMystery.this, Packages.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("gototab", "tab1");
                                                bundle.putString("package_id", pckid);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        });
                                dlg_error.show();
                            }
                            else{
                                // Any other "false" result shows a not-found dialog whose button
                                // starts MainActivity.
                                AlertDialog dlg_error = new AlertDialog.Builder(RaceMystery.this).create();
                                dlg_error.setMessage(" موردی پیدا نشد ");
                                dlg_error.setCancelable(false);
                                dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent=new Intent(RaceMystery.this, MainActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                dlg_error.show();

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after both success and a parse failure. Volley delivers responses on
                    // the main thread after load_list returns, so dialog_load has already been
                    // assigned below by then.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(),"خطایی رخ داده است!",Toast.LENGTH_LONG).show();
                }
            }) {
                // Volley reads these as the form body; page_number is the value captured when
                // load_list was called.
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("username", username);
                    map.put("password", password);
                    map.put("page_number", page_number);

                    return map;
                }
            };

            requestQueue.add(request);
            // The back button starts MainActivity; the request stays queued and its callback still
            // runs.
            dialog_load = new ProgressDialog(RaceMystery.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(RaceMystery.this, MainActivity.class);
                            startActivity(intent);

                        }
                    });
            dialog_load.show();

            // Only on the initial page load, a launch intent carrying extras also opens the
            // comments for its race_id, with no question text.
            Bundle bundle = getIntent().getExtras();
            if (bundle!=null && page_number.equals("0")){
                String race_id=bundle.getString("race_id");
                dialog_race_comment(race_id, "");
            }
        }else
        {
            // Without a connection no request is made; the dialog only offers restarting the
            // activity.
            dialog_connection();
        }

    }

    /**
     * Uses Display.getSize from API 13, otherwise the older width and height getters, returning
     * the display size in pixels.
     */
    public Point getDisplaySize(final Display display) {
        final Point point = new Point();
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(point);
        } else {
            point.set(display.getWidth(), display.getHeight());
        }
        return point;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_race_mystery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home starts MainActivity and consumes the event. Help opens the help dialog and then
        // falls through to the superclass.
        switch (item.getItemId()){

            case android.R.id.home:{
                Intent intent=new Intent(getApplicationContext(),MainActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.btn_help_race:{
                dialog_help();
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries the active network on every call; it is true only when one exists and reports itself
     * connected.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Row adapter over the nine race arrays. The base class receives arr_race_id, so the row count
     * is its length and every other array must be at least as long.
     */
    class CustomListt extends ArrayAdapter<String> {

        private Activity context;

        private String[] arr_race_id;
        private String[] arr_q_number;
        private String[] arr_title;
        private String[] arr_question;
        private String[] arr_count_winner;
        private String[] arr_count_comment;
        private String[] arr_date;
        private String[] arr_custom_color;
        private String[] arr_q_number_title;

        public CustomListt(Activity context,
                           String[] arr_race_id,
                           String[] arr_q_number,
                           String[] arr_title,
                           String[] arr_question,
                           String[] arr_count_comment,
                           String[] arr_count_winner,
                           String[] arr_date,
                           String[] arr_custom_color,
                           String[] arr_q_number_title ) {

            super(context, R.layout.list_raceq,arr_race_id);
            this.context = context;

            this.arr_race_id = arr_race_id;
            this.arr_q_number = arr_q_number;
            this.arr_title = arr_title;
            this.arr_question = arr_question;
            this.arr_count_winner = arr_count_winner;
            this.arr_count_comment = arr_count_comment;
            this.arr_date = arr_date;
            this.arr_custom_color = arr_custom_color;
            this.arr_q_number_title = arr_q_number_title;




        }



        @Override
        public View getView(final int position, View view, ViewGroup parent) {



            LayoutInflater inflater = context.getLayoutInflater();
            // Inflates a new row on each call instead of reusing the recycled view passed in.
            View listViewItem = inflater.inflate(R.layout.list_raceq, null, true);
            TextView tv_q_number=(TextView)listViewItem.findViewById(R.id.tv_q_number);
            TextView tv_date=(TextView)listViewItem.findViewById(R.id.tv_date);
            TextView tv_count_user=(TextView)listViewItem.findViewById(R.id.tv_count_user);

            TextView tv_winner=(TextView)listViewItem.findViewById(R.id.tv_winner);
            TextView tv_comment=(TextView)listViewItem.findViewById(R.id.tv_comment);

            TextView tv_number=(TextView)listViewItem.findViewById(R.id.tv_number);




            // The server's colour string goes straight to Color.parseColor, which throws
            // IllegalArgumentException for formats it does not accept, so the server must send a
            // value such as "#RRGGBB".
            tv_number.setBackgroundColor(Color.parseColor(""+arr_custom_color[position] ));
            tv_number.setText(arr_q_number[position]);
            tv_date.setText(arr_date[position]);
            tv_q_number.setText(arr_q_number_title[position]);


            tv_winner.setText(arr_count_winner[position]);
            tv_count_user.setText(arr_title[position]);

            // The comment count link is shown and clickable only when the count string is not
            // exactly "0"; the comparison is textual.
            if (! arr_count_comment[position].equals("0")){
                tv_comment.setVisibility(View.VISIBLE);
                tv_comment.setText(" "+arr_count_comment[position]+" دیدگاه ");
                tv_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_race_comment(arr_race_id[position], arr_question[position]);
                    }
                });
            }


            // The winner count is always clickable and opens that race's winners dialog.
            tv_winner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog_race_winner(arr_race_id[position]);
                }
            });




            return listViewItem;


        }


    }

    /**
     * Wraps the base context with CalligraphyContextWrapper so views inflated by this activity go
     * through the library's font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Non-cancelable notice whose retry button finishes the activity and starts it again with the
     * same intent, which reruns onCreate and the first page load.
     */
    private void dialog_connection (){
        di = new Dialog(RaceMystery.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_ok = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        di.setCancelable(false);
        di.show();
    }

    /**
     * Builds the comment dialog for one race: it renders the question HTML, wires the question
     * panel toggle, loads the existing comments, and hooks up send, close and image buttons. The
     * loading box is hidden when the comment request returns or fails.
     */
    private void dialog_race_comment (final String race_id,String questionHtml) {
        di_race_comment = new Dialog(RaceMystery.this);
        di_race_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_comment.setContentView(R.layout.dialog_comment_race_mytery_main);




        final EditText txt_comment=(EditText)di_race_comment.findViewById(R.id.txt_comment);
        ImageButton btn_send_comment=(ImageButton)di_race_comment.findViewById(R.id.btn_send_comment);
        ImageButton btn_send_image=(ImageButton)di_race_comment.findViewById(R.id.btn_send_image);
        TextView tv_close_dialog=(TextView)di_race_comment.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_loading=(LinearLayout)di_race_comment.findViewById(R.id.lnl_box_load);
        final ListView list_comment=(ListView)di_race_comment.findViewById(R.id.list_cm);


        WebView wb=(WebView)di_race_comment.findViewById(R.id.wb_question);
        LinearLayout ln_help_test=(LinearLayout)di_race_comment.findViewById(R.id.ln_title_question);
        LinearLayout ln_title_question=(LinearLayout)di_race_comment.findViewById(R.id.ln_question);
        final ImageView img_arrow_state=(ImageView) di_race_comment.findViewById(R.id.img_arrow);
        TextView tv_question_help=(TextView)di_race_comment.findViewById(R.id.tv_title_question);
        LinearLayout ln_q=(LinearLayout) di_race_comment.findViewById(R.id.ln_box_q);
        final ImageView img_max_q=(ImageView)di_race_comment.findViewById(R.id.img_max_q);

        // Wraps the question in a full HTML page whose CSS loads the asset font, right-aligns text
        // and shrinks images to the view width.
        String final_html_content="<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: small;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>"+ questionHtml + "</body></html>";
        wb.loadDataWithBaseURL("", final_html_content, "text/html", "UTF-8", "");


        // These copies are what the toggle listener below captures.
        final LinearLayout ln_title_question2;
        final ImageView img_arrow_state2;
        final TextView tv_question_help2;

        ln_title_question2=ln_title_question;
         img_arrow_state2=img_arrow_state;
         tv_question_help2=tv_question_help;
        tv_question_help2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The panel's current visibility decides the direction. Collapsing fades it to
                // alpha 0, sets it GONE once the animation ends and resets the arrow to 0 degrees.
                if  (di_race_comment.findViewById(R.id.ln_question).getVisibility() == View.VISIBLE)
                {

                    ln_title_question2.animate()
                            .translationY(0)
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                    ln_title_question2.setVisibility(View.GONE);
                                }
                            });
                    img_arrow_state2.setRotation(0);
                }
                else
                {
                    // The panel is made VISIBLE before animating so the fade-in can be seen.
                    // Setting a new listener replaces the collapse listener on the view's shared
                    // animator, so an earlier fade-out cannot hide the panel after it reopens.
                    img_arrow_state2.setRotation(180);
                    ln_title_question2.setVisibility(View.VISIBLE);
                    Animation anim_side_up = AnimationUtils.loadAnimation(RaceMystery.this, R.anim.side_up);
                    anim_side_up.setDuration(400);
                    ln_title_question2.setAnimation(anim_side_up);
                    ln_title_question2.animate();
                    anim_side_up.start();
                    ln_title_question2.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    ln_title_question2.setVisibility(View.VISIBLE);

                                }
                            });

                }
            }
        });


        // Without a connection only a toast appears, and the loading box stays visible.
        if (isNetworkAvailable()){
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_mystery_load_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response_race_comment");
                        int count_comment =  jsonArray.length();
                        JSONObject jsnobject = jsonArray.getJSONObject(0);
                        // A first element with message_comment "false" means no comments; the
                        // server's text for that case arrives in name_comment and is shown as a
                        // toast.
                        if (!jsnobject.getString("message_comment").equals("false")){

                            message_comment=   new String[count_comment] ;
                            message_comment_admin=   new String[count_comment] ;
                            name_comment=  new String[count_comment] ;
                            date_comment=  new String[count_comment] ;
                            avatar_comment=  new String[count_comment] ;
                            arr_image_comment=  new String[count_comment] ;

                            for (int i = 0; i< count_comment; i++){
                                JSONObject js = jsonArray.getJSONObject(i);
                                message_comment[i]= js.getString("message_comment");
                                message_comment_admin[i]= js.getString("message_comment_admin");
                                name_comment[i]= js.getString("name_comment");
                                date_comment[i]= js.getString("date_comment");
                                avatar_comment[i]= js.getString("img_avatar");
                                arr_image_comment[i]= js.getString("image");

                            }
                            // The adapter is built once, after all six arrays are filled.
                            CustomListComment customListcopy = new CustomListComment(RaceMystery.this,message_comment,message_comment_admin,name_comment,date_comment,avatar_comment,arr_image_comment);
                            list_comment.setAdapter(customListcopy);

                        }
                        else{
                            Toast.makeText(getApplicationContext(),jsnobject.getString("name_comment"),Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ln_loading.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),"خطایی رخ داده است!",Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("username", username);
                    map.put("password", password);
                    map.put("race_id", race_id);

                    return map;
                }
            };

            requestQueue.add(request);

        }else
        {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

        // Sends only non-empty text. The current bitmap field is passed, so a picture chosen
        // earlier goes with this comment.
        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String textcomment=txt_comment.getText().toString();
                if (textcomment.length()>0){
                    send_comment(bitmap,textcomment,race_id);
                }
                else{

                    Toast.makeText(getApplicationContext(), "لطفا متن دیدگاه را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });
        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_race_comment.dismiss();
            }
        });

        // Opens the picker straight away only when storage access is already granted; otherwise
        // the permission callback continues into selectImage.
        btn_send_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // checkPermission needs an Activity to request the permission
                    if (checkPermission(RaceMystery.this)) {
                        selectImage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });



        // Back and outside taps are ignored, so only the close text dismisses the dialog.
        di_race_comment.setCancelable(false);
        di_race_comment.show();
    }

    /**
     * Row adapter for comments. getView inflates comment_mystery_right itself, so the layout id
     * given to the base class is not used for rows; the row count comes from the date array.
     */
    class CustomListComment extends ArrayAdapter<String> {

        private Activity context;

        private String[] arr_message_comment;
        private String[] arr_message_comment_admin;
        private String[] arr_name_message;
        private String[] arr_date_message;
        private String[] arr_avatar;
        private String[] arr_image;



        public CustomListComment(Activity context,
                                 String[] arr_message_comment,
                                 String[] arr_message_comment_admin,
                                 String[] arr_name_message,
                                 String[] arr_date_message,
                                 String[] arr_avatar,
                                 String[] arr_image
        )
        {

            super(context, R.layout.comment_test_right,arr_date_message);
            this.context = context;

            this.arr_message_comment = arr_message_comment;
            this.arr_message_comment_admin = arr_message_comment_admin;
            this.arr_date_message = arr_date_message;
            this.arr_name_message = arr_name_message;
            this.arr_avatar = arr_avatar;
            this.arr_image = arr_image;
        }



        @Override
        public View getView(final int position, View view, ViewGroup parent) {


            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.comment_mystery_right, null, true);
            ImageView avatar = (ImageView) listViewItem.findViewById(R.id.avatar);

            TextView name = (TextView) listViewItem.findViewById(R.id.name);
            TextView date_comment = (TextView) listViewItem.findViewById(R.id.date_comment);
            TextView message_body = (TextView) listViewItem.findViewById(R.id.message_body);


            Picasso.with(getApplicationContext()).load(arr_avatar[position]).into(avatar);
            // Comment and admin texts are rendered as HTML through Html.fromHtml.
            message_body.setText(Html.fromHtml(arr_message_comment[position]));
            date_comment.setText(arr_date_message[position]);
            name.setText(arr_name_message[position]);

            // "n" marks a comment without a picture, so the PhotoView stays hidden.
            if (!arr_image[position].equals("n")){
                PhotoView message_image = (PhotoView) listViewItem.findViewById(R.id.message_image);
                message_image.setVisibility(View.VISIBLE);
                final Display display = getWindowManager()
                        .getDefaultDisplay();
                // Target edge is the ceiling of the square root of the screen area; for 1080 by
                // 1920 pixels that is 1440. centerInside then fits the image in a 1440 square,
                // keeping its aspect ratio.
                int target_size= (int) Math.ceil(Math.sqrt(getDisplaySize(display).x
                        * getDisplaySize(display).y));

                // pre_small is shown if the image fails to load.
                Picasso.with(RaceMystery.this)
                        .load(arr_image[position]).resize(target_size, target_size).centerInside().error(R.drawable.pre_small)
                        .into(message_image);
            }
            // "n" likewise means no admin reply; otherwise the reply block is shown with its HTML.
            if (!arr_message_comment_admin[position].equals("n")){
                LinearLayout ln_admin_answer=(LinearLayout)listViewItem.findViewById(R.id.ln_admin_answer);
                ln_admin_answer.setVisibility(View.VISIBLE);
                TextView tx_message_body_admin = (TextView) listViewItem.findViewById(R.id.message_body_admin);
                tx_message_body_admin.setText(Html.fromHtml(arr_message_comment_admin[position]));
            }

            return listViewItem;


        }


    }

    /**
     * POSTs the comment with the credentials and race_id, plus the picture when one is set. On
     * success it closes the comment dialog, clears the stored picture and shows the server's
     * message; otherwise it toasts that message. The progress dialog is dismissed on every path.
     * The parameter shadows the bitmap field, which is why the field is cleared through
     * RaceMystery.this.
     */
    public void send_comment(final Bitmap bitmap,final String textcomment, final String race_id){

        if (isNetworkAvailable()){
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_mystery_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")){
                            di_race_comment.dismiss();
                            RaceMystery.this.bitmap = null;
                            final AlertDialog dlg_error = new AlertDialog.Builder(RaceMystery.this).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dlg_error.dismiss();
                                        }
                                    });
                            dlg_error.show();
                        }
                        else
                        {
                            dialog_load.dismiss();
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();



                        }
                        dialog_load.dismiss();

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        dialog_load.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(),"خطایی رخ داده است!",Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> map = new HashMap<>();

                    map.put("username", username);
                    map.put("password", password);
                    map.put("comment", textcomment);
                    map.put("race_id", race_id);
                    // Volley calls getParams while building the body in its network dispatcher, so
                    // the JPEG and Base64 encoding happen off the main thread.
                    if (bitmap != null) {

                        map.put("image_name", image_to_string(bitmap));
                    }


                    return map;
                }
            };

            requestQueue.add(request);
            dialog_load = new ProgressDialog(RaceMystery.this);
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            dialog_load.show();

        }else
        {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Compresses to JPEG at quality 60 and returns Base64 text; the DEFAULT flag inserts line
     * breaks into the output.
     */
    private String image_to_string(Bitmap target) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        target.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Builds the winners dialog for one race and fills its list from the server. A "false" first
     * name shows an error toast and closes the dialog. Only the close image dismisses it.
     */
    private void dialog_race_winner (final String race_id) {
        di_race_winner = new Dialog(RaceMystery.this);
        di_race_winner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_winner.setContentView(R.layout.dialog_winner_mystery_main);

        ImageView img_x=(ImageView)di_race_winner.findViewById(R.id.img_di_close);
        final ListView list_winner=(ListView)di_race_winner.findViewById(R.id.list);
        final LinearLayout ln_loading_winner=(LinearLayout)di_race_winner.findViewById(R.id.lnl_box_load);

        if (isNetworkAvailable()){
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_mystery_winner, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response_race_winner");
                        int count_winner =  jsonArray.length();
                        JSONObject jsnobject = jsonArray.getJSONObject(0);
                        // The first element's name "false" signals there are no winners to show.
                        if (!jsnobject.getString("name").equals("false")){

                            name_winner=   new String[count_winner] ;
                            avater_winner=   new String[count_winner] ;

                            for (int i = 0; i< count_winner; i++){
                                JSONObject js = jsonArray.getJSONObject(i);
                                name_winner[i]= js.getString("name");
                                avater_winner[i]= js.getString("avatar");

                            }
                            CustomListComment_winner customList = new CustomListComment_winner(RaceMystery.this,name_winner,avater_winner);
                            list_winner.setAdapter(customList);

                        }
                        else{
                            Toast.makeText(getApplicationContext(),"خطایی رخ داده است!",Toast.LENGTH_LONG).show();
                            di_race_winner.dismiss();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Hides the loading box after a response, including one that failed to parse.
                    ln_loading_winner.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("username", username);
                    map.put("password", password);
                    map.put("race_id", race_id);

                    return map;
                }
            };

            requestQueue.add(request);

        }else
        {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
        img_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_race_winner.dismiss();
            }
        });

        di_race_winner.setCancelable(false);
        di_race_winner.show();
    }

    /**
     * Row adapter for winners; the row count is the number of names, and each row loads its avatar
     * URL with Picasso.
     */
    class CustomListComment_winner extends ArrayAdapter<String> {

        private Activity context;

        private String[] arr_name_winner;
        private String[] arr_avatar_winner;

        public CustomListComment_winner(Activity context,
                                        String[] arr_name_winner,
                                        String[] arr_avatar_winner )
        {

            super(context, R.layout.list_winner_mystery,arr_name_winner);
            this.context = context;

            this.arr_name_winner = arr_name_winner;
            this.arr_avatar_winner = arr_avatar_winner;




        }



        @Override
        public View getView(final int position, View view, ViewGroup parent) {


            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.list_winner_mystery, null, true);
            ImageView avatar = (ImageView) listViewItem.findViewById(R.id.avatar);
            TextView name = (TextView) listViewItem.findViewById(R.id.name);

            Picasso.with(getApplicationContext()).load(arr_avatar_winner[position]).into(avatar);
            name.setText(arr_name_winner[position]);


            return listViewItem;


        }


    }

    /**
     * Below API 23 it returns true at once. From API 23 it returns true only if storage read
     * access is already granted. Otherwise it starts the request, first through a rationale dialog
     * when the system asks for one, and returns false; the result then arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkPermission(final Context context)
    {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if(currentAPIVersion>=android.os.Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                }
                return false;
            } else {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * A granted storage request continues into selectImage, and a denial shows a toast. The other
     * code only reports the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ReadExternalRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();

                } else {
                    Toast.makeText(getApplicationContext(), "دسترسی داده نشد!", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case REQUEST_PERMISSION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "دسترسی داده شد.", Toast.LENGTH_LONG).show();

                }else {
                    Toast.makeText(getApplicationContext(), "دسترسی داده نشد.", Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * Dexter asks for camera and storage write access; the picker opens only when all are granted,
     * and a partial or full denial does nothing. A rationale request is continued without
     * explanation.
     */
    void selectImage() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
// check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            showImagePickerOptions();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Shows the choice between camera and gallery, each leading to its own ImagePickerActivity
     * launch.
     */
    private void showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.PickerOptionListener() {
            @Override
            public void onTakeCameraSelected() {
                launchCameraIntent();
            }

            @Override
            public void onChooseGallerySelected() {
                launchGalleryIntent();
            }
        });
    }

    /**
     * Option 0 is the camera. A 1:1 ratio is passed but not locked, and the result is limited to
     * 1000 by 1000 pixels.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);

// setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

// setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Option 1 is the gallery. A 16:9 ratio is passed unlocked, and no maximum size is requested
     * here.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

// setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16);
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Reads the picked image Uri from the "path" extra and decodes the full bitmap; if decoding
     * throws, the previously stored bitmap is left unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri_s = data.getParcelableExtra("path");
                try {

                    // kept until the next comment is sent to the server
                     bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri_s);

                    Toast.makeText(getApplicationContext(),"تصویر انتخاب شد...",Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * POSTs the credentials and, when success is "true", shows html_help_race inside a page styled
     * with the asset font and justified text; otherwise it toasts the server message. Unlike the
     * other dialogs this one is cancelable.
     */
    private void dialog_help ()
    {
        di_help = new Dialog(RaceMystery.this);
        di_help.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_help.setContentView(R.layout.dialog_help_test_order);
        final WebView web_help = (WebView) di_help.findViewById(R.id.wb_help);
        if (isNetworkAvailable())
        {
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_mystery_help, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonobject = new JSONObject(response);
                        if (jsonobject.getString("success").equals("true"))
                        {
                            String final_html_content = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:justify;}</style></head><body>" + jsonobject.getString("html_help_race") + "</body></html>";
                            web_help.loadDataWithBaseURL("", final_html_content, "text/html", "UTF-8", "");
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), jsonobject.getString("message"), Toast.LENGTH_LONG).show();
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
                protected Map<String, String> getParams()
                {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("username", username);
                    map.put("password", password);

                    return map;
                }
            };

            requestQueue.add(request);

        }
        else
        {
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
        ImageView img_x=(ImageView)di_help.findViewById(R.id.img_di_close);
        img_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_help.dismiss();
            }
        });

        di_help.setCancelable(true);
        di_help.show();
    }
}
