/*
 * Shows the answer sheet of a finished exam. It loads every question and the user's result for
 * each from the server, draws a strip of numbered tiles coloured by result, and renders the chosen
 * question's HTML in a WebView. From there the user can move between questions, like them, object
 * to them, send a debugging request as text, image or voice, or leave to other screens. The first
 * response fills the parallel arrays id_q, text_q, type_question, answer and like_q. All later
 * actions read those arrays at current_q, so the arrays must be loaded before any per-question
 * action runs. Each network action replaces the shared request and dialog_load fields with new
 * objects.
 */
package com.zalbedor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AnswerExam extends AppCompatActivity {

    private WebView wb_q;
    private Button btn_objection,btn_debugging,btn_analyze,btn_like;
    private Dialog di,di_objection,di_analyze,di_back,di_info,di_debugging,di_retry_doexam;
    private ProgressDialog dialog,dialog_prgress_voice;
    private String ex_test_id,exam_id;
    private String ex_test_name;
    private String ex_lesson;
    private String ex_type_test;
    private String package_id_user;
    /**
     * text_q, id_q, type_question, answer and like_q are parallel arrays indexed by question
     * position. All are created with the same length in the first response handler and are filled
     * only when the server reports questions. Until then they are null.
     */
    private String[] text_q;
    private String[] id_q;
    private String[] type_question;
    private String[] answer;
    /**
     * "0" means the current user has not liked the question, and any other value means liked.
     * like_question rewrites the entry so that check_like shows the new state when the user comes
     * back to this question.
     */
    private String[] like_q;
    private TextView tvq_status_counter;
    private FloatingActionButton fl_next,fl_back;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private RequestQueue requestQueue;
    /**
     * Reassigned by every network method just before it is queued. The queue keeps its own
     * reference, so replacing the field does not drop a request that is already in flight.
     */
    private StringRequest request;
    MediaRecorder mediaRecorder;
    /**
     * Set anew each time recording starts. path_file is the output path given to the recorder, and
     * it is later wrapped in file_voice by the send button.
     */
    private String file_name_voice,path_file;
    private Chronometer cr_timer;
    /**
     * running is true while the chronometer ticks. pauseoffset is how many milliseconds had passed
     * at the last pause, so a later start can continue from that point.
     */
    private boolean running;
    private long pauseoffset;
    private File file_voice;
    private MenuItem btn_doexam_menu;
    ArrayAdapter<String> adapter;
    ArrayList<String> items;
    public boolean continue_or_stop;

    /**
     * The username and password are read from the local database in onCreate and are sent with
     * every request. color_answer is a field and not a loop local, so a tile whose answer code
     * matches no branch keeps the colour of the tile before it.
     */
    private String username,password,color_answer="#8BC34A";
    /**
     * current_q is the index of the question on screen. It is changed by the next and back buttons
     * and by the tiles, and every per-question request reads it. count_all_question is the length
     * of the server's question array, and load_q uses it to hide the next button.
     */
    private int current_q = 0,count_all_question = 0;
    private String respon_json="0";
    /**
     * A single progress dialog field shared by every request method. Each method replaces it
     * before its request can answer, and callbacks dismiss whatever instance the field holds when
     * they run.
     */
    ProgressDialog dialog_load;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();

    final int ReadExternalRequestCode = 200;
    final int REQUEST_PERMISSION_CODE = 1000;
    private String uploadFilePath = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/";
    int serverResponseCode = 0;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_exam_list_main);
        // Mirrors the whole window right-to-left. View.setLayoutDirection needs API 17, which is
        // why onCreate carries the JELLY_BEAN_MR1 requirement.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        mydb = new DbHelper(this);
        // The cursor is read without moving it, so query_user must return a cursor already on the
        // user row. Columns 1 and 2 are taken as the username and password, and the cursor is
        // closed once both strings are copied out.
        Cursor cursor = mydb.query_user();
        username =  cursor.getString(1);
        password =  cursor.getString(2);
        cursor.close();

        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textviewTitle = new TextView(getApplicationContext());
        textviewTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String str = "نمایش پاسخنامه";
        textviewTitle.setText(str);
        textviewTitle.setTextSize(21);
        textviewTitle.setTextColor(Color.WHITE);
        textviewTitle.setTypeface(typeface);

        // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags. The default title is
        // replaced by the styled TextView built above, and no home or up affordance is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textviewTitle);

        // On API 16 to 19 the queue is built on a HurlStack that uses TLSSocketFactory. If that
        // factory cannot be created because of either exception, a plain HurlStack is used
        // instead. Newer devices get Volley's default stack.
        if(Build.VERSION.SDK_INT >=16 && Build.VERSION.SDK_INT <= 19) {
            HurlStack hurlStack;
            try {
               hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack= new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack= new HurlStack();
            }
            requestQueue= Volley.newRequestQueue(this, (HttpStack) hurlStack);
        }else{
            requestQueue = Volley.newRequestQueue(this);
        }

        // In this right-to-left layout the first tiles sit at the right edge. The scroll is posted
        // so that it runs after layout, when the scroll view knows its content width.
        final HorizontalScrollView hor_scroll = (HorizontalScrollView)findViewById(R.id.hz_scroll);
        hor_scroll.post(new Runnable() {
            @Override
            public void run() {
                hor_scroll.fullScroll(View.FOCUS_RIGHT);
            }
        });

        // Any missing extra comes back as null. ex_type_test is later compared with equals in
        // onCreateOptionsMenu and elsewhere, so callers must always supply type_test.
        exam_id     = getIntent().getStringExtra("exam_id");
        ex_test_id    = getIntent().getStringExtra("test_id");
        ex_test_name    = getIntent().getStringExtra("test_name");
        ex_lesson       = getIntent().getStringExtra("lesson");
        ex_type_test    = getIntent().getStringExtra("type_test");

        tvq_status_counter = (TextView) findViewById(R.id.tv_status_counter);

        fl_next     = (FloatingActionButton) findViewById(R.id.arr_next);
        fl_back     = (FloatingActionButton) findViewById(R.id.arr_back);

        btn_objection   = (Button) findViewById(R.id.btn_objection);
        btn_debugging   = (Button) findViewById(R.id.btn_debugging);
        btn_like   = (Button) findViewById(R.id.btn_like);


        btn_objection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_objection();
            }
        });

        btn_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                like_question();
            }
        });


        btn_debugging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              dialog_debugging();
            }
        });

        // No bounds check is needed here because load_q hides this button on the last question.
        // The user can therefore only step forward while current_q is below count_all_question -
        // 1.
        fl_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_q += 1;
                load_q(current_q);
                check_like();
            }
        });


        // Mirrors the next button: load_q hides this button at index 0, so current_q cannot be
        // stepped below zero through it.
        fl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_q -= 1;
                load_q(current_q);
                check_like();
            }
        });


        wb_q = (WebView) findViewById(R.id.wb_question);
        // JavaScript is switched on for the question HTML, which is inserted into the page as it
        // arrives from the server.
        wb_q.getSettings().setJavaScriptEnabled(true);

        // Without a connection only the retry dialog is shown. The arrays stay null and no tiles
        // are drawn.
        if(isNetworkAvailable()) {
            request  = new StringRequest(Request.Method.POST, apiUrl.url_exam_answer, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        jsonObject = new JSONObject(response);
                        // Expects an object holding response_test_question, an array of question
                        // objects, and response_debugging, whose first element carries the user's
                        // package id.
                        jsonArray1 = jsonObject.getJSONArray("response_test_question");
                        int response_len = jsonArray1.length();
                        count_all_question = response_len;

                        // The server marks "no questions" by sending a first element whose q_id is
                        // the text "false". An empty array makes getJSONObject(0) throw
                        // JSONException, which ends in the connection dialog.
                        JSONObject first_question = jsonArray1.getJSONObject(0);
                        String res_q_count = first_question.getString("q_id");

                        if (!res_q_count.equals("false")) {

                            // The key is read as spelled, package_uesr_id. A value of "0" hides
                            // the debugging button. The value is kept in package_id_user and sent
                            // with every debugging request.
                            JSONObject jo_debugging = jsonObject.getJSONArray("response_debugging").getJSONObject(0);
                            package_id_user = jo_debugging.getString("package_uesr_id");

                            if(jo_debugging.getString("package_uesr_id").equals("0")){
                                btn_debugging.setVisibility(View.GONE);
                            }

                            id_q            = new String[response_len];
                            text_q          = new String[response_len];
                            type_question   = new String[response_len];
                            answer          = new String[response_len];
                            like_q          = new String[response_len];

                            LinearLayout lLayout = (LinearLayout) findViewById(R.id.ln_answer);


                            // Each pass copies one question into the arrays and appends a tile for
                            // it. Tile i stands for array index i, and its label is the 1-based
                            // number i + 1.
                            for (int i = 0; i < response_len; i++) {

                                JSONObject jo_inside = jsonArray1.getJSONObject(i);

                                id_q[i]         = jo_inside.getString("q_id");
                                text_q[i]       = jo_inside.getString("question");
                                type_question[i]= jo_inside.getString("type_q");
                                answer[i]       = jo_inside.getString("answer");
                                like_q[i]       = jo_inside.getString("like_q");

                                Integer.parseInt(jo_inside.getString("q_id"));

                                // "t" gives dark green, "f" red and "n" light green. Any other
                                // code keeps the colour picked for the previous tile, or the
                                // initial light green for the first tile. For example, answers t
                                // then x give two dark green tiles.
                                if(answer[i].equals("t"))
                                    color_answer = "#1b5e20";
                                else if(answer[i].equals("f"))
                                    color_answer = "#F22613";
                                else if(answer[i].equals("n"))
                                    color_answer = "#8BC34A";

                                TextView tv_num_question = new TextView(AnswerExam.this);
                                // The view id is set to the array index so that the shared tile
                                // listener can read view.getId() and jump straight to that
                                // question. Ids run from 0 to response_len - 1.
                                tv_num_question.setId(i);
                                tv_num_question.setText("" + (i + 1));
                                tv_num_question.setTextSize(18);
                                tv_num_question.setWidth(100);
                                tv_num_question.setHeight(100);
                                tv_num_question.setGravity(Gravity.CENTER);
                                tv_num_question.setPadding(10, 10, 10, 10);
                                tv_num_question.setBackgroundColor(Color.parseColor(color_answer));
                                tv_num_question.setTextColor(Color.parseColor("#FFFFFF"));
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.gravity = Gravity.LEFT;
                                params.setMargins(10, 10, 10, 10);
                                tv_num_question.setLayoutParams(params);
                                // Every tile shares one listener, which works out the target
                                // question from the tile's id instead of holding a per-tile index.
                                tv_num_question.setOnClickListener(listener);
                                lLayout.addView(tv_num_question);
                            }


                            // load_q renders the first question and sets the next/back buttons
                            // and the counter for it.
                            load_q(0);
                            check_like();


                            // A second scroll to the right edge is needed because the tiles were
                            // only just added. The first scroll in onCreate ran while the strip
                            // was still empty.
                            final HorizontalScrollView hor_scroll = (HorizontalScrollView)findViewById(R.id.hz_scroll);
                            findViewById(R.id.hz_scroll).post(new Runnable() {

                                @Override
                                public void run() {
                                    hor_scroll.fullScroll(View.FOCUS_RIGHT);
                                }
                            });

                        } else {

                            // Shown when the server reports no questions. It cannot be cancelled,
                            // so its only button, which opens MainActivity, is the way out.
                            AlertDialog ad = new AlertDialog.Builder(AnswerExam.this).create();
                            ad.setMessage("هیچ موردی پیدا نشد ");
                            ad.setCancelable(false);

                            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(AnswerExam.this, MainActivity.class);
                                    startActivity(intent);

                                }
                            });
                            ad.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog_connection();
                    }
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    dialog_connection();
                }

            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("exam_id", exam_id);
                    return params;
                }
            };

            requestQueue.add(request);

            // The dialog is created after the request is queued but before any callback can
            // dismiss it. Volley delivers responses on the main thread, which is still busy in
            // onCreate, so the callback cannot find dialog_load null. The negative button leaves
            // for ResultExam without cancelling the request.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(getApplicationContext(),ResultExam.class);

                    intent.putExtra("exam_id",exam_id);
                    intent.putExtra("test_type","test");
                    startActivity(intent);

                }
            });
            dialog_load.show();

        } else {
            dialog_connection();
        }
    }


    /**
     * Shared by all tiles. Because each tile's id is its question index, setting current_q from
     * the id and then calling load_q and check_like shows that question and its like state.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int num = view.getId();
            current_q = num;

            load_q(current_q);
            check_like();
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that the Calligraphy library can apply its font handling to
        // views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    /**
     * Returns true only when an active network exists and reports itself connected. It is called
     * again before each request, so each check reflects the state at that moment.
     */
    private boolean isNetworkAvailable() {

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    @SuppressLint("RestrictedApi")
    public  void  load_q(int id_q){

        // The server's question HTML is placed between fixed head and tail strings. The CSS loads
        // a font from the app assets, right-aligns the text and shrinks images to the page width.
        String html_first = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}" +
                "</style></head><body>";
        String html_end = "</body></html>";
        String html = html_first +text_q[id_q]+html_end;
        // The empty base URL and UTF-8 encoding make the WebView read the string as an HTML
        // document. The font link in the CSS points at the asset path directly.
        wb_q.loadDataWithBaseURL("",html, "text/html", "UTF-8", "");

        if(id_q==0){
            fl_back.setVisibility(View.INVISIBLE);
        }else{
            fl_back.setVisibility(View.VISIBLE);
        }

        // With 10 questions, index 9 hides the next button. With a single question, index 0 hides
        // both the next and back buttons.
        if(id_q==count_all_question-1){
            fl_next.setVisibility(View.INVISIBLE);
        }else{
            fl_next.setVisibility(View.VISIBLE);
        }

        // The counter shows the 1-based position, so index 0 is shown as "1".
        tvq_status_counter.setText(""+(id_q+1));

    }

    public void  check_like(){

        // Reads the like state at current_q, so it must run after current_q is set and after the
        // arrays are filled. Every navigation path calls it right after load_q.
        if(like_q[current_q].equals("0")){
            btn_like.setText("افزودن به علاقه مندی");
            btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }else{
            btn_like.setText("حذف از علاقه مندی");
            // The heart goes in the right-hand compound drawable slot. The other branch clears all
            // four slots to remove it.
            Drawable img = getResources().getDrawable( R.drawable.icon_heart );
            btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_answer, menu);

        // The item reference is kept in a field. The retake item is hidden when the test type is
        // "test".
        btn_doexam_menu=menu.findItem(R.id.btn_doexam);

        if(ex_type_test.equals("test")){
            btn_doexam_menu.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

     // The back, retake and info items each open their own dialog. The call still falls through to
     // super, so other items keep their default handling.
     int action_id= item.getItemId();

      if(action_id==R.id.btn_back){
          dialog_back();
      }else if(action_id==R.id.btn_doexam){
          dialog_retry_doexam();
      }else if(action_id==R.id.btn_info){
          dialog_info();
      }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A blocking dialog whose only button restarts this activity with the same intent, which runs
     * onCreate again and reloads the answer sheet from the start.
     */
    private void dialog_connection()
    {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button bt_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);

        bt_retry.setOnClickListener(new View.OnClickListener() {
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

    private void dialog_objection(){

        di_objection = new Dialog(this);
        di_objection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_objection.setContentView(R.layout.dialog_send_objection);

        final Button btn_send       = (Button) di_objection.findViewById(R.id.btn_send);
        TextView title_obj          = (TextView) di_objection.findViewById(R.id.tv_title_dialog);
        TextView desc_obj           = (TextView) di_objection.findViewById(R.id.tv_obgtext);
        final EditText txt_objection      = (EditText) di_objection.findViewById(R.id.txt_comment);

        title_obj.setText("اعتراض به سوال");
        desc_obj.setText("در این قسمت شما می توانید گزارش اشکال سوال را چه از لحاظ املایی و چه از لحاظ محتوا اعلام نمایید.");
        txt_objection.setHint("متن اعتراض را وارد نمایید");
        btn_send.setText("ثبت اعتراض");

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed text is sent. Newlines are turned into HTML breaks, so "a\nb" is sent as
                // "a<br />b".
                final String str_text_objection = txt_objection.getText().toString().trim();

                if(isNetworkAvailable()){
                    String str_display = str_text_objection.toString().replaceAll("\\n", "<br />");
                    // The objection is tied to the question on screen through the id and type at
                    // current_q, read at the moment of the tap.
                    postData_Add_Objection(id_q[current_q],type_question[current_q],str_display);
                }else{

                    Toast.makeText(getApplicationContext(),"اتصال به سرور با مشکل مواجه شد.",Toast.LENGTH_LONG).show();

                }
            }
        });

        ImageView close_dialog = (ImageView) di_objection.findViewById(R.id.img_di_close);
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_objection.dismiss();
            }
        });

        // The dialog cannot be cancelled with the back key, so only the close icon dismisses it.
        di_objection.setCancelable(false);
        di_objection.show();
    }

    /**
     * Posts an objection along with the test id, exam id and test type taken from the intent. The
     * progress dialog is shown after queueing. Its cancel button only closes the dialog, so the
     * request stays queued and its callback still runs.
     */
    public void postData_Add_Objection( final String q_id,final String type_q,final String text_objection) {

        request  = new StringRequest(Request.Method.POST, apiUrl.url_objection_add_question, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String success  = jsonObject.getString("success");
                    // On success the server's message is shown in a confirm dialog. On failure the
                    // same message key is shown as a toast.
                    if(success.equals("true")){

                        AlertDialog ad = new AlertDialog.Builder(AnswerExam.this).create();
                        ad.setMessage(jsonObject.getString("message"));
                        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        ad.show();

                    }else{
                        Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after both the success and the parse-failure paths, so the progress dialog
                // always closes once a response arrives.
                dialog_load.dismiss();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(),"اتصال به سرور با مشکل مواجه شد.",Toast.LENGTH_LONG).show();
            }

        })  {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("q_id", q_id);
                params.put("test_id", ex_test_id);
                params.put("exam_id", exam_id);
                params.put("typeq", type_q);
                params.put("test_type", ex_type_test);
                params.put("text_objection", text_objection);

                return params;

            }

        };

        requestQueue.add(request);

        dialog_load = new ProgressDialog(this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }


    /**
     * Builds the analysis dialog for the current question and shows it at once, empty. The views
     * are captured as final locals, so the response callback can fill them once the data arrives.
     */
    private void dialog_analyze_q(){

        di_analyze = new Dialog(this);
        di_analyze.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_analyze.setContentView(R.layout.dialog_analyze_question);

        final TextView tv_level_sample = (TextView) di_analyze.findViewById(R.id.tv_q_sample);
        final TextView tv_level_mid = (TextView) di_analyze.findViewById(R.id.tv_q_mid);
        final TextView tv_level_dif = (TextView) di_analyze.findViewById(R.id.tv_q_dif);
        final TextView tv_prg_a = (TextView) di_analyze.findViewById(R.id.tv_prg_a);
        final TextView tv_prg_b = (TextView) di_analyze.findViewById(R.id.tv_prg_b);
        final TextView tv_prg_c = (TextView) di_analyze.findViewById(R.id.tv_prg_c);
        final TextView tv_prg_d = (TextView) di_analyze.findViewById(R.id.tv_prg_d);
        final TextView tv_prg_empty = (TextView) di_analyze.findViewById(R.id.tv_prg_empty);

        final ProgressBar prg_a = (ProgressBar) di_analyze.findViewById(R.id.prg_a);
        final ProgressBar prg_b = (ProgressBar) di_analyze.findViewById(R.id.prg_b);
        final ProgressBar prg_c = (ProgressBar) di_analyze.findViewById(R.id.prg_c);
        final ProgressBar prg_d = (ProgressBar) di_analyze.findViewById(R.id.prg_d);
        final ProgressBar prg_empty = (ProgressBar) di_analyze.findViewById(R.id.prg_empty);

        final TextView tv_my_time = (TextView) di_analyze.findViewById(R.id.tv_my_time);
        final TextView tv_other_time = (TextView) di_analyze.findViewById(R.id.tv_other_time);

        if(isNetworkAvailable()) {
            request  = new StringRequest(Request.Method.POST, apiUrl.url_exam_load_analyze_q, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String success = jsonObject.getString("success");

                        if (success.equals("true")) {
                            String level_q = jsonObject.getString("level_q");

                            // Levels "1", "2" and "3" put the marker character on the matching one
                            // of three text views and clear the other two. Any other value leaves
                            // all three as the layout had them.
                            if (level_q.equals("1")) {
                                tv_level_dif.setText("");
                                tv_level_mid.setText("");
                                tv_level_sample.setText("\u25B2");
                            } else if (level_q.equals("2")) {
                                tv_level_dif.setText("");
                                tv_level_mid.setText("\u25B2");
                                tv_level_sample.setText("");
                            } else if (level_q.equals("3")) {
                                tv_level_dif.setText("\u25B2");
                                tv_level_mid.setText("");
                                tv_level_sample.setText("");
                            }

                            tv_my_time.setText(jsonObject.getString("my_time"));
                            tv_other_time.setText(jsonObject.getString("other_time"));

                            // A count is shown for each choice a to d and for empty answers, with
                            // the same suffix text appended to each.
                            tv_prg_a.setText(jsonObject.getString("student_counter_a") + " نفر");
                            tv_prg_b.setText(jsonObject.getString("student_counter_b") + " نفر");
                            tv_prg_c.setText(jsonObject.getString("student_counter_c") + " نفر");
                            tv_prg_d.setText(jsonObject.getString("student_counter_d") + " نفر");
                            tv_prg_empty.setText(jsonObject.getString("student_counter_empty") + " نفر");

                            // Each percentage string is parsed to an int and set as the bar's
                            // progress. The bar's maximum comes from the layout.
                            prg_a.setProgress(Integer.parseInt(jsonObject.getString("student_percent_a")));
                            prg_b.setProgress(Integer.parseInt(jsonObject.getString("student_percent_b")));
                            prg_c.setProgress(Integer.parseInt(jsonObject.getString("student_percent_c")));
                            prg_d.setProgress(Integer.parseInt(jsonObject.getString("student_percent_d")));
                            prg_empty.setProgress(Integer.parseInt(jsonObject.getString("student_percent_empty")));

                        } else {
                            // When success is not "true", the server's message is shown twice:
                            // once as a toast and once in a confirm dialog.
                            Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"),Toast.LENGTH_LONG).show();

                            AlertDialog ad = new AlertDialog.Builder(AnswerExam.this).create();
                            ad.setMessage(jsonObject.getString("message"));
                            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }

            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("qid",id_q[current_q]);
                    params.put("exam_id", exam_id);
                    return params;
                }
            };

            requestQueue.add(request);

            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog_load.dismiss();
                }
            });
            dialog_load.show();

        }else{
            Toast.makeText(getApplicationContext(),"اتصال به سرور با مشکل مواجه شد.",Toast.LENGTH_LONG).show();
        }

        // The close control is wired after the request is queued. The dialog can also be
        // cancelled, so the results may arrive after it has been closed.
        TextView tv_close_dialog = (TextView) di_analyze.findViewById(R.id.tv_close_dialog);

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_analyze.dismiss();
            }
        });
        di_analyze.setCancelable(true);
        di_analyze.show();
    }


    /**
     * Uses the same layout as the question analysis but hides the level and answer-choice
     * sections. Only the user's time and other users' time are fetched and shown, for the question
     * at current_q.
     */
    private void dialog_analyze_qt(){

        di_analyze = new Dialog(this);
        di_analyze.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_analyze.setContentView(R.layout.dialog_analyze_question);

        LinearLayout ln_time_q = (LinearLayout) di_analyze.findViewById(R.id.ln_time_q);
        LinearLayout ln_option_answer = (LinearLayout) di_analyze.findViewById(R.id.ln_option_answer);
        LinearLayout ln_level_q = (LinearLayout) di_analyze.findViewById(R.id.ln_level_q);

        final TextView tv_my_time = (TextView) di_analyze.findViewById(R.id.tv_my_time);
        final TextView tv_other_time = (TextView) di_analyze.findViewById(R.id.tv_other_time);

        ln_level_q.setVisibility(View.GONE);
        ln_option_answer.setVisibility(View.GONE);

        if(isNetworkAvailable()) {
            request  = new StringRequest(Request.Method.POST, apiUrl.url_exam_load_analyze_qt, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String success = jsonObject.getString("success");

                        if (success.equals("true")) {

                            tv_my_time.setText(jsonObject.getString("my_time"));
                            tv_other_time.setText(jsonObject.getString("other_time"));

                        } else {
                            Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"),Toast.LENGTH_LONG).show();

                            AlertDialog ad = new AlertDialog.Builder(AnswerExam.this).create();
                            ad.setMessage(jsonObject.getString("message"));
                            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            ad.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }

            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("qid",id_q[current_q]);
                    params.put("exam_id", exam_id);
                    return params;
                }
            };

            requestQueue.add(request);

            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog_load.dismiss();
                }
            });
            dialog_load.show();

        }else{
            Toast.makeText(getApplicationContext(),"اتصال به سرور با مشکل مواجه شد.",Toast.LENGTH_LONG).show();
        }

        TextView tv_close_dialog = (TextView) di_analyze.findViewById(R.id.tv_close_dialog);

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_analyze.dismiss();
            }
        });
        di_analyze.setCancelable(true);
        di_analyze.show();
    }


    /**
     * A navigation menu offering three exits: MainActivity, the AllExam list or this exam's
     * ResultExam. The activity is not finished, so each target is started on top of it.
     */
    private void dialog_back(){

        di_back = new Dialog(this);
        di_back.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_back.setContentView(R.layout.dialog_back_answer);

        TextView tv_back_main = (TextView) di_back.findViewById(R.id.tv_back_main);
        TextView tv_back_exam = (TextView) di_back.findViewById(R.id.tv_back_exam);
        TextView tv_back_result = (TextView) di_back.findViewById(R.id.tv_back_result);
        TextView tv_di_title = (TextView) di_back.findViewById(R.id.tv_title_dialog);

        tv_di_title.setText("منوی بازگشت");

        tv_back_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });
        tv_back_exam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells AllExam which tab to open through the gototab extra, set here to "tab1".
                Intent intent = new Intent(AnswerExam.this, AllExam.class);
                Bundle data = new Bundle();
                data.putString("gototab", "tab1");
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        tv_back_result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns to the result screen for this exam. test_type is always "test" here,
                // whatever ex_type_test holds.
                Intent intent = new Intent(getApplicationContext(), ResultExam.class);
                intent.putExtra("exam_id", exam_id);
                intent.putExtra("test_type", "test");
                startActivity(intent);
            }
        });

        TextView tv_close_dialog = (TextView) di_back.findViewById(R.id.tv_close_dialog);

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_back.dismiss();
            }
        });
        di_back.setCancelable(true);
        di_back.show();
    }


    private void dialog_info(){

        di_info = new Dialog(this);
        di_info.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the back menu layout. Its three rows are relabelled with the test name, lesson
        // and test id, and no click handlers are attached, so here they only display information.
        di_info.setContentView(R.layout.dialog_back_answer);

        TextView tv_back_main = (TextView) di_info.findViewById(R.id.tv_back_main);
        TextView tv_back_exam = (TextView) di_info.findViewById(R.id.tv_back_exam);
        TextView tv_back_result = (TextView) di_info.findViewById(R.id.tv_back_result);
        TextView tv_di_title = (TextView) di_info.findViewById(R.id.tv_title_dialog);

        tv_di_title.setText("مشخصات آزمون");
        tv_back_main.setText("نام آزمون : " + ex_test_name);
        tv_back_exam.setText("نام درس : " + ex_lesson);
        tv_back_result.setText("کد آزمون : " + ex_test_id);

        TextView tv_close_dialog = (TextView) di_info.findViewById(R.id.tv_close_dialog);

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_info.dismiss();
            }
        });
        di_info.setCancelable(true);
        di_info.show();
    }


    /**
     * Confirms a retake before leaving for the exam screen.
     */
    private void dialog_retry_doexam(){

        di_retry_doexam = new Dialog(this);
        di_retry_doexam.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_retry_doexam.setContentView(R.layout.dialog_do_exam_ask_retry);

        Button btn_cancel = (Button) di_retry_doexam.findViewById(R.id.btn_cancel);
        Button btn_doexam  = (Button) di_retry_doexam.findViewById(R.id.btn_doexam);

        btn_doexam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "test" exams open DoExam with package id "0". Other types open DoExamOrder. Both
                // pass retry_exam "1".
                if(ex_type_test.equals("test")){

                    Intent intent = new Intent(AnswerExam.this,DoExam.class);
                    intent.putExtra("test_id",ex_test_id);
                    intent.putExtra("package_id","0");
                    intent.putExtra("retry_exam","1");
                    startActivity(intent);

                }else{

                    Intent intent = new Intent(AnswerExam.this,DoExamOrder.class);
                    intent.putExtra("test_id",ex_test_id);
                    intent.putExtra("retry_exam","1");
                    startActivity(intent);

                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_retry_doexam.dismiss();
            }
        });
        di_retry_doexam.setCancelable(true);
        di_retry_doexam.show();
    }


    /**
     * Builds the debugging dialog for the question at current_q. It shows the question, asks the
     * server whether debugging is allowed, and offers three ways to send: typed text, a picked
     * image or a recorded voice note. The voice controls move through the states start, stop and
     * send, and the buttons are enabled in that order.
     */
    private void dialog_debugging(){

        di_debugging = new Dialog(this);
        di_debugging.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_debugging.setContentView(R.layout.dialog_send_debugging);

        final ImageButton btn_send_message       = (ImageButton) di_debugging.findViewById(R.id.btn_send_comment);
        final ImageButton btn_send_image = (ImageButton) di_debugging.findViewById(R.id.btn_send_image);
        final ImageButton btn_voice = (ImageButton) di_debugging.findViewById(R.id.btn_send_voice);
        final EditText txt_message_debug      = (EditText) di_debugging.findViewById(R.id.txt_comment);
        final TextView tv_header_msg          = (TextView) di_debugging.findViewById(R.id.tv_msg);

        final Button btnStart, btn_stop,btn_send_voice_to_server;

        btnStart = (Button)di_debugging.findViewById(R.id.btn_start);
        btn_stop = (Button)di_debugging.findViewById(R.id.btn_stop);
        btn_send_voice_to_server = (Button)di_debugging.findViewById(R.id.btn_send);

        cr_timer = (Chronometer)di_debugging.findViewById(R.id.cr_timer);

        final LinearLayout ln_voice = (LinearLayout)di_debugging.findViewById(R.id.ln_voice);
        final LinearLayout ln_footer = (LinearLayout)di_debugging.findViewById(R.id.footer);
        final LinearLayout ln_loading = (LinearLayout)di_debugging.findViewById(R.id.ln_loading);
        final LinearLayout ln_message = (LinearLayout)di_debugging.findViewById(R.id.ln_message);

        LinearLayout ln_question = (LinearLayout)di_debugging.findViewById(R.id.ln_question);
        final LinearLayout ln_checkq = (LinearLayout)di_debugging.findViewById(R.id.ln_checkq);
        WebView text_question   = (WebView) di_debugging.findViewById(R.id.text_question);

        final Button btn_check_question = (Button)di_debugging.findViewById(R.id.btn_show_q);


        text_question.getSettings().setJavaScriptEnabled(true);

        ln_question.setVisibility(View.VISIBLE);

        // This local text_q shadows the array field. this.text_q reads the field, while the local
        // holds the finished HTML page.
        final String text_q = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                "body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}</style></head><body>" +
                this.text_q[current_q] + "</body></html>";

        text_question.loadDataWithBaseURL("", text_q, "text/html", "UTF-8", "");

        // No progress dialog is used here. The dialog's own loading section stays visible until
        // the check answers. The footer with the send controls is made visible only when the check
        // succeeds.
        if(isNetworkAvailable()) {
            request  = new StringRequest(Request.Method.POST, apiUrl.url_debugging_check_add, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        ln_loading.setVisibility(View.GONE);
                        ln_message.setVisibility(View.VISIBLE);

                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if (success.equals("true")) {

                            ln_footer.setVisibility(View.VISIBLE);
                           // A status_check_q other than "0" shows an extra button. It is labelled
                           // with the server's message and opens url_q.
                           if(!jsonObject.getString("status_check_q").equals("0")){
                               ln_checkq.setVisibility(View.VISIBLE);
                               final String url_q = jsonObject.getString("url_q");
                               btn_check_question.setText(jsonObject.getString("message"));
                               btn_check_question.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       // ACTION_VIEW with the parsed URL hands the link to
                                       // whichever installed app handles it.
                                       Intent intent = new Intent(Intent.ACTION_VIEW);
                                       intent.setData(Uri.parse(url_q));
                                       startActivity(intent);
                                   }
                               });

                           }
                        } else {

                            // On refusal the footer is hidden, so no send control is reachable,
                            // and the server's message is shown in red in the header.
                            ln_footer.setVisibility(View.GONE);
                            tv_header_msg.setText(jsonObject.getString("message"));
                            tv_header_msg.setTextColor(Color.RED);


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
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("type_question", type_question[current_q]);
                    params.put("qid",id_q[current_q]);
                    params.put("test_id", ex_test_id);
                    params.put("package_id", package_id_user);
                    return params;
                }
            };

            requestQueue.add(request);

        }else{
            Toast.makeText(getApplicationContext(),"اتصال به اینترنت برقرار نیست",Toast.LENGTH_LONG).show();
        }


        txt_message_debug.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Typed text shows only the send-text button. An empty field brings back the image
                // and voice buttons. A text of only spaces also enables sending, but the click
                // trims it, so postData_Add_Message gets an empty string and shows its empty-text
                // toast.
                btn_send_message.setEnabled(txt_message_debug.getText().toString().length() > 0);

                if (txt_message_debug.getText().toString().length() > 0) {
                   btn_send_message.setVisibility(View.VISIBLE);
                    btn_send_image.setVisibility(View.GONE);
                    btn_voice.setVisibility(View.GONE);
                    ln_voice.setVisibility(View.GONE);

                } else {
                    btn_send_message.setVisibility(View.GONE);
                    btn_send_image.setVisibility(View.VISIBLE);
                    btn_voice.setVisibility(View.VISIBLE);
                }
            }
        });


        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String str_text_message = txt_message_debug.getText().toString().trim();

                postData_Add_Message(str_text_message);

            }
        });

        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               ln_voice.setVisibility(View.VISIBLE);
                // Fires the field's done editor action when the voice panel is opened, as if the
                // user had pressed done on the keyboard.
                txt_message_debug.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        });


        btn_send_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });


        // At first only start is enabled. Stop is enabled after a recording starts, and send only
        // after it stops.
        btn_send_voice_to_server.setEnabled(false);
        btn_stop.setEnabled(false);


        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without both storage and audio permission, the tap only asks for them. Recording
                // starts on a later tap, once both are granted.
                if(permissionfromdevice()){


                 File store_dir = new File(Environment.getExternalStorageDirectory()+"/pergas/files/tmp/");

                    if (!store_dir.exists())
                        store_dir.mkdirs();

                    // A random UUID file name makes each recording a new file in the temporary
                    // folder, which the upload task empties after a successful send.
                    file_name_voice = UUID.randomUUID().toString() + "_voice.3gp";

                    path_file = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/" + file_name_voice;
                    setupMediaRecorder();

                    // If prepare or start throws IOException, the recorder is released and the
                    // buttons stay as they were.
                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();

                        // Resetting before starting makes every recording's timer begin at zero,
                        // whatever pauseoffset the last stop left behind.
                        resetChornometer();
                        startChornometer();

                    } catch (IOException e) {
                        e.printStackTrace();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        return;
                    }
                    // These button states are reached only when prepare and start succeeded,
                    // because the catch above returns first.
                    btn_send_voice_to_server.setEnabled(false);
                    btnStart.setEnabled(false);
                    btn_stop.setEnabled(true);

                    btnStart.setBackgroundResource(R.drawable.bottom_disable);
                    btn_stop.setBackgroundResource(R.drawable.bottom);
                    btn_send_voice_to_server.setBackgroundResource(R.drawable.bottom_disable);
                } else {
                    requestpermission();

                }
            }
        });


        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stop is enabled only after a successful start, so mediaRecorder is non-null
                // here. After release the field is nulled so that the close handler does not
                // release it again.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                btn_stop.setEnabled(false);
                btn_send_voice_to_server.setEnabled(true);
                btnStart.setEnabled(true);

                pauseChornometer();

                btnStart.setBackgroundResource(R.drawable.bottom);
                btn_stop.setBackgroundResource(R.drawable.bottom_disable);
                btn_send_voice_to_server.setBackgroundResource(R.drawable.bottom1);

            }
        });


        btn_send_voice_to_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses path_file from the last recording. Send becomes enabled only after stop, so
                // the file is complete.
                file_voice = new File( path_file);

                dialog_prgress_voice = ProgressDialog.show(
                        AnswerExam.this, "", "لطفا صبر کنید...",
                        true
                );
                // The multipart upload runs on a background thread. dialog_prgress_voice stays up
                // until the task's error path or onPostExecute closes it.
                new AsyncCallerUploadFileVoice().execute();
            }
        });


        ImageView close_dialog = (ImageView) di_debugging.findViewById(R.id.img_di_close);
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing while recording releases the recorder so that the microphone is not held
                // after the dialog is gone.
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                di_debugging.dismiss();
            }
        });
        di_debugging.setCancelable(false);
        di_debugging.show();
    }

    /**
     * Sends the typed debugging text for the question at current_q. An empty message gets a toast
     * and no request. Being offline opens the retry dialog.
     */
    public void postData_Add_Message(final String message) {

       if(message.length() > 0) {

           if(isNetworkAvailable()) {
               request  = new StringRequest(Request.Method.POST, apiUrl.url_debugging_add, new Response.Listener<String>() {
                   @Override
                   public void onResponse(String response) {
                       try {
                           JSONObject jsonObject = new JSONObject(response);
                           String success  = jsonObject.getString("success");
                           if(success.equals("true")){

                               // These values from the response are passed to DebuggingComment if
                               // the user chooses to open the conversation.
                               final String db_id = jsonObject.getString("debug_id");
                               final String lesson_title = jsonObject.getString("lesson");
                               final String date_title = jsonObject.getString("date");
                               final String test_id_title = jsonObject.getString("test_id");

                               AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AnswerExam.this);
                               alertDialogBuilder.setMessage("می خواهم از پاسخنامه خارج شوم و وارد گفتگوی رفع اشکال شوم");
                               alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int id11) {

                                       Intent intent = new Intent(AnswerExam.this, DebuggingComment.class);
                                       intent.putExtra("debug_id",db_id);
                                       intent.putExtra("lesson",lesson_title);
                                       intent.putExtra("date",date_title);
                                       intent.putExtra("test_id",test_id_title);
                                       startActivity(intent);

                                   }
                               });

                               alertDialogBuilder.setNegativeButton("خیر",new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                       // Choosing no only closes this prompt. The debugging
                                       // dialog stays open.
                                       dialog_load.dismiss();
                                   }
                               });

                               AlertDialog alertDialog = alertDialogBuilder.create();
                               alertDialog.show();

                           }else{
                               Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"),Toast.LENGTH_LONG).show();
                           }
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                       // Runs after both the success and the failure branches, so the progress
                       // dialog closes while the conversation prompt stays up.
                       dialog_load.dismiss();
                   }

               }, new Response.ErrorListener() {
                   @Override
                   public void onErrorResponse(VolleyError error) {

                   }

               })  {
                   @Override
                   protected Map<String, String> getParams() throws AuthFailureError {

                       Map<String, String> params = new HashMap<String, String>();
                       params.put("username", username);
                       params.put("password", password);
                       // All three debugging senders post to url_debugging_add. type_request tells
                       // them apart: "text" here, "image" in uploadImage and "voice" in the upload
                       // task.
                       params.put("type_request", "text");
                       params.put("test_id", ex_test_id);
                       params.put("exam_id", exam_id);
                       params.put("package_id", package_id_user);
                       params.put("type_test", ex_type_test);
                       params.put("q_id", id_q[current_q]);
                       params.put("type_question", type_question[current_q]);
                       params.put("message", message);

                       return params;

                   }

               };

               requestQueue.add(request);

               dialog_load = new ProgressDialog(this);
               dialog_load.setMessage("لطفا صبر کنید ...");
               dialog_load.setCancelable(false);
               dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog_load.dismiss();
                   }
               });
               dialog_load.show();
           }else{
               dialog_connection();
           }
       }else{
           Toast.makeText(getApplicationContext(),"لطفا متن پیام را وارد کنید",Toast.LENGTH_LONG).show();
       }
    }


    /**
     * Asks the server to toggle the like on the question at current_q. Only the question id and
     * type are sent, so the server decides the new state and reports it in the "like" field.
     */
    public void like_question(){

        if(isNetworkAvailable()) {
            request  = new StringRequest(Request.Method.POST, apiUrl.url_like_dislike, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");

                        if(success.equals("true")) {

                            final AlertDialog dlg_error_like = new AlertDialog.Builder(AnswerExam.this).create();
                            dlg_error_like.setMessage(jsonObject.getString("message"));
                            dlg_error_like.setCancelable(false);
                            dlg_error_like.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dlg_error_like.dismiss();
                                }
                            });
                            dlg_error_like.show();

                            // "like" sets the local flag to "1" and shows the heart. Any other
                            // value sets it to "0". The flag is updated in place so that
                            // check_like shows the new state after navigation.
                            if(jsonObject.getString("like").equals("like")){
                                like_q[current_q] = "1";

                                btn_like.setText("حذف از علاقه مندی");
                                Drawable img = getResources().getDrawable( R.drawable.icon_heart );
                                btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                            }else{
                                like_q[current_q] = "0";
                                btn_like.setText("افزودن به علاقه مندی");
                                btn_like.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            }


                        }else{
                            Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"),Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

            })  {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("qid", id_q[current_q]);
                    params.put("typeq", type_question[current_q]);
                    return params;

                }

            };

            requestQueue.add(request);

            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        }else{
            dialog_connection();
        }

    }



    /**
     * Sends the bitmap chosen in onActivityResult as a debugging image for the question at
     * current_q. The image is encoded when Volley builds the body, so bitmap must already be set
     * when this is called.
     */
    public void uploadImage(){


        if(isNetworkAvailable()) {
            request  = new StringRequest(Request.Method.POST, apiUrl.url_debugging_add, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success  = jsonObject.getString("success");
                        if(success.equals("true")){

                            final String db_id = jsonObject.getString("debug_id");
                            final String lesson_title = jsonObject.getString("lesson");
                            final String date_title = jsonObject.getString("date");
                            final String test_id_title = jsonObject.getString("test_id");

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AnswerExam.this);
                            alertDialogBuilder.setMessage("آیا اکنون وارد گفتگو می شوید؟");
                            alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id11) {

                                    Intent intent = new Intent(AnswerExam.this, DebuggingComment.class);
                                    intent.putExtra("debug_id",db_id);
                                    intent.putExtra("lesson",lesson_title);
                                    intent.putExtra("date",date_title);
                                    intent.putExtra("test_id",test_id_title);
                                    startActivity(intent);

                                }
                            });

                            alertDialogBuilder.setNegativeButton("خیر",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog_load.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        }else{
                            Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"),Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }

            })  {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("type_request", "image");
                    params.put("test_id", ex_test_id);
                    params.put("exam_id", exam_id);
                    params.put("package_id", package_id_user);
                    params.put("type_test", ex_type_test);
                    params.put("q_id", id_q[current_q]);
                    params.put("type_question", type_question[current_q]);
                    // getParams runs when Volley builds the request body, so the JPEG compression
                    // and Base64 encoding happen then and not when the request is queued.
                    params.put("image_name", image_to_string(bitmap));

                    return params;

                }

            };

            // Allows up to 1,200,000 ms, which is 20 minutes, per attempt, with one retry and a
            // backoff multiplier of 1, so the retry gets the same timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(1200000, 1, 1f));
            requestQueue.add(request);

            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال آپلود تصویر ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        }else{
            dialog_connection();
        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 60 and Base64-encodes the bytes. The DEFAULT flag
     * wraps the output with line breaks.
     */
    private String image_to_string(Bitmap bitmap){

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        String f_img      = android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT);

        return f_img;

    }


    final int IMG_REQUEST = 1;
    private Bitmap bitmap;
    final int REQUEST_CAMERA = 2;


    /**
     * Dexter requests camera and storage permission together. The picker opens only when both are
     * granted; if either is denied, nothing happens.
     */
    void selectImage() {
        Dexter.withActivity(AnswerExam.this)
                .withPermissions(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            showImagePickerOptions();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the request lets the system permission prompt appear again,
                        // without showing a rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();



    }

    /**
     * Shows ImagePickerActivity's chooser and routes the user's choice to the camera or gallery
     * launcher.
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
     * Opens ImagePickerActivity in camera mode, option 0. The result comes back to
     * onActivityResult under REQUEST_IMAGE.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(AnswerExam.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        // Caps the captured bitmap at 1000 by 1000 pixels. The gallery launcher sets no such cap.
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Opens ImagePickerActivity in gallery mode, option 1. A 16 by 9 ratio is passed, but
     * lock_aspect_ratio is false.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(AnswerExam.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16);
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    public static final int REQUEST_IMAGE = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only picker results with RESULT_OK are handled. A cancelled pick returns another result
        // code and is ignored.
        if(requestCode ==REQUEST_IMAGE  && resultCode == RESULT_OK)
        {
            // ImagePickerActivity returns the chosen image's Uri in the "path" extra. The full
            // bitmap is loaded from it and uploaded straight away.
            Uri uri = data.getParcelableExtra("path");

            try {

                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),uri);

                uploadImage();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    public Handler mHandler;

    /**
     * Setting the base to now minus pauseoffset makes the display continue from the last pause.
     * For example, pausing at 5 s and starting again shows 00:05 and counts on. The running flag
     * ignores a second start.
     */
    public void startChornometer() {
        if (!running) {
            cr_timer.setBase(SystemClock.elapsedRealtime() - pauseoffset);

            cr_timer.start();
            running = true;
        }
    }

    /**
     * Stores how much time had passed on the display. For example, a base 7,000 ms before now
     * gives a pauseoffset of 7000.
     */
    public void pauseChornometer() {
        if (running) {
            cr_timer.stop();
            pauseoffset = SystemClock.elapsedRealtime() - cr_timer.getBase();
            running = false;
        }
    }

    /**
     * Sets the display back to 00:00 and clears the saved offset so that the next start counts
     * from zero.
     */
    public void resetChornometer() {
        cr_timer.setBase(SystemClock.elapsedRealtime());
        pauseoffset = 0;
    }

    /**
     * The calls follow MediaRecorder's required order: the source, then the output format, then
     * the encoder and file. The caller must still call prepare and start.
     */
    private void setupMediaRecorder() {

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(path_file);



    }

    /**
     * Asks for both storage and audio permission under REQUEST_PERMISSION_CODE, the same pair that
     * permissionfromdevice checks.
     */
    private void requestpermission(){
        ActivityCompat.requestPermissions(AnswerExam.this,new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        },
                REQUEST_PERMISSION_CODE);
    }

    /**
     * True only when both storage and audio permission are already granted. The record button
     * checks it first.
     */
    private boolean permissionfromdevice(){

        int write_external_res = ContextCompat.checkSelfPermission(AnswerExam.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record_audio_result = ContextCompat.checkSelfPermission(AnswerExam.this, Manifest.permission.RECORD_AUDIO);
        return write_external_res == PackageManager.PERMISSION_GRANTED && record_audio_result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uploads the voice file as a multipart form on a background thread. The result string is
     * passed to onPostExecute, which clears the temporary folder and closes the dialog on success.
     */
    private class AsyncCallerUploadFileVoice extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // The form carries the same identifying fields as the text and image senders, with
                // type_request "voice", and adds the recording as the file part "uploaded_file".
                MultipartUtilityAll multipart = new MultipartUtilityAll(apiUrl.url_debugging_add, "UTF-8");

                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");

                multipart.addFormField("username", username);
                multipart.addFormField("password", password);
                multipart.addFormField("test_id", ex_test_id);
                multipart.addFormField("exam_id", exam_id);
                multipart.addFormField("type_request", "voice");
                multipart.addFormField("type_test", ex_type_test);
                multipart.addFormField("type_question", type_question[current_q]);
                multipart.addFormField("q_id", id_q[current_q]);
                multipart.addFormField("package_id", package_id_user);
                multipart.addFilePart("uploaded_file", file_voice);

                // The string returned by finish reaches onPostExecute, which treats the exact text
                // "true" as success.
                return multipart.finish();

            } catch (Exception ex) {
                // On any failure the progress dialog is closed and an error toast is posted. The
                // task then returns null.
                if (dialog_prgress_voice.isShowing()) {
                    dialog_prgress_voice.dismiss();
                }
                // a Toast needs a Looper, so it is shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnswerExam.this.getApplicationContext(), "خطا ...", Toast.LENGTH_LONG).show();
                    }
                });


            }
            return null;
        }


        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                if (dialog_prgress_voice.isShowing()) {
                    dialog_prgress_voice.dismiss();
                }

                // A null result, from the error path, makes equals throw. The outer catch then
                // shows a second short error toast.
                if (response.equals("true")) {

                    File dir = new File(Environment.getExternalStorageDirectory()+"/pergas/files/tmp/");

                    if (dir.exists())
                    {
                        String[] children = dir.list();
                        // Deletes every entry directly inside the temporary folder, including
                        // earlier recordings. A non-empty subfolder would not be removed, because
                        // File.delete only removes empty directories.
                        for (int i = 0; i < children.length; i++)
                        {
                            new File(dir, children[i]).delete();
                        }
                    }

                    // The debugging dialog is closed only after a confirmed upload. On failure it
                    // stays open so that the user can send again.
                    di_debugging.dismiss();
                    Toast.makeText(AnswerExam.this.getApplicationContext(), "فایل صوتی با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AnswerExam.this.getApplicationContext(), "خطا در ارسال فایل ..." , Toast.LENGTH_LONG).show();
                }


            } catch (Exception ex) {
                Toast.makeText(AnswerExam.this.getApplicationContext(), "خطا", Toast.LENGTH_LONG).show();

            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
