/*
 * Shows the answer sheet of a finished full exam. onCreate posts the stored credentials and the
 * exam id, fills parallel per-question arrays from the JSON reply, draws one colored numbered tile
 * per question and a lesson spinner, and renders the chosen question's HTML in a WebView. The
 * arrows, the tiles and the spinner all set current_q, call load_q and then check_like. Every
 * later action reads the question at current_q: like, objection, analysis, and debugging text,
 * image or voice. Most requests use the shared Volley queue and show a ProgressDialog held in
 * dialog_load, which the reply handler dismisses; voice notes go up through a background multipart
 * upload.
 */
package com.zalbedor;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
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
import android.widget.Spinner;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AnswerExamFull extends AppCompatActivity {

    /**
     * Progress dialog of the request in flight. Each request method replaces this field right
     * after queuing its request, and that request's reply handler dismisses whatever the field
     * holds when the reply arrives.
     */
    ProgressDialog dialog_load;
    private ProgressDialog dialog;
    /**
     * Request code that ties the image picker result in onActivityResult to launchCameraIntent and
     * launchGalleryIntent.
     */
    public static final int REQUEST_IMAGE = 100;

    /**
     * Dialogs are kept in fields so that their inner click listeners can dismiss them; each show
     * method builds a new instance and overwrites the field.
     */
    private Dialog di_analyze,di_back,di_info,di,di_objection,di_retry_doexam,di_debugging;
    
    /**
     * Parallel per-question arrays, all sized to the reply's question count and indexed by 0-based
     * question position, so id_q[i], text_q[i], answer[i] and the rest describe the same question.
     * They stay null until the first reply has been parsed.
     */
    private String [] id_q,text_q,answer,like_q,lesson_id,type_question,status_debug;
    /**
     * Tile color carried across loop iterations. An answer code other than t, f or n keeps the
     * color of the previous tile, or this initial light green for the first tile.
     */
    private String color_answer="#8BC34A";
    private FloatingActionButton fl_next,fl_back;
    private Typeface font_iransans;
    private Button btn_like,btn_objection,btn_debugging,btn_analyze;
    private Spinner sp_lesson;

    /**
     * Read from the local user row in onCreate and sent as form fields with every request this
     * screen makes.
     */
    private String username,password;
    private RequestQueue requestQueue;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    /**
     * Question position that the selected spinner lesson maps to, taken from the server's q_index
     * for that lesson.
     */
    private int q_index=0;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    DbHelper mydb;
    /**
     * current_q is the 0-based position of the question on screen; count_all_question is the
     * length of the question array and bounds navigation in load_q.
     */
    private int current_q=0,count_all_question=0;

    /**
     * ex_type_test is fixed in onCreate; package_id_user comes from the response_debugging part of
     * the first reply and is sent with the debugging requests.
     */
    private String exam_id,ex_lesson,ex_test_id,ex_test_name,ex_type_test,package_id_user;
    private WebView wb_q;

    private TextView tvq_status_counter;
    private StringRequest request;

    /**
     * Parallel per-lesson arrays from response_test_lessons: lesson id, spinner label, question
     * count as text and starting question index, all indexed by spinner position.
     */
    private String[] sp_id_lesson,sp_value_lesson,sp_count_q_lesson,sp_q_index;
    ArrayAdapter<String> adapter;
    ArrayList<String> items;
    public Handler mHandler;
    public boolean continue_or_stop;
    /**
     * Milliseconds the recording chronometer had shown at its last pause, used to rebase it when
     * it starts again.
     */
    private long pauseoffset;
    private Chronometer cr_timer;
    /**
     * True while cr_timer is ticking; guards startChornometer and pauseChornometer against being
     * applied twice.
     */
    private boolean running;
    private ProgressDialog dialog_prgress_voice;
    MediaRecorder mediaRecorder;
    private File file_voice;
    final int ReadExternalRequestCode = 200;
    final int IMG_REQUEST = 1;
    final int REQUEST_CAMERA = 2;
    private Bitmap bitmap;
    final int REQUEST_PERMISSION_CODE = 1000;
    /**
     * Random file name of the current voice note; path_file is its full path under the tmp folder
     * on external storage, and the recorder and the upload both use it.
     */
    private String file_name_voice;
    private String path_file;
    private String uploadFilePath = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/";
    int serverResponseCode = 0;
    private  String respon_json="0";
    /**
     * Holds the endpoint URLs this screen posts to.
     */
    ApiUrl apiUrl=new ApiUrl();
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_exam_full);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        // Reads columns 1 and 2 of the row the query_user cursor points at as username and
        // password; the cursor is closed once both are copied.
        mydb = new DbHelper(this);
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();
        // Builds a white 21sp TextView in the bundled font and sets it as the action bar's custom
        // view. DISPLAY_SHOW_CUSTOM alone replaces the standard title with it.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textView = new TextView(getApplicationContext());
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setText("نمایش پاسخنامه");
        textView.setTextSize(21);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(typeface);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(textView);
        // On API 16 through 19 the queue uses a HurlStack built on TLSSocketFactory. If that
        // factory throws KeyManagementException or NoSuchAlgorithmException, it falls back to a
        // default HurlStack so the queue still exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= 19) {
            HurlStack hur;
            try {
                hur = new HurlStack(null, new TLSSocketFactory());

            } catch (KeyManagementException e) {
                e.printStackTrace();
                hur = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hur = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(AnswerExamFull.this,(HttpStack) hur);
        } else {
            requestQueue = Volley.newRequestQueue(AnswerExamFull.this);

        }

        // The scroll is posted so it runs after layout has measured the tile row. With the RTL
        // layout direction, scrolling fully right shows the start of the row.
        final HorizontalScrollView hor_scroll = (HorizontalScrollView) findViewById(R.id.hz_scroll);
        hor_scroll.post(new Runnable() {
            public void run() {
                hor_scroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
        // The exam id keys the answer request; test id and name are shown in the info dialog and
        // sent with objections and debugging requests.
        exam_id = getIntent().getStringExtra("exam_id");
        ex_test_id = getIntent().getStringExtra("test_id");
        ex_test_name = getIntent().getStringExtra("test_name");
        ex_type_test="test_full";
        tvq_status_counter=(TextView) findViewById(R.id.tv_status_counter);
        fl_next=(FloatingActionButton) findViewById(R.id.arr_next);
        fl_back=(FloatingActionButton) findViewById(R.id.arr_back);
        btn_like=(Button)findViewById(R.id.btn_like);
        btn_objection=(Button) findViewById(R.id.btn_objection);
        btn_debugging=(Button) findViewById(R.id.btn_debugging);
        sp_lesson=(Spinner)findViewById(R.id.sp_lesson);
        font_iransans=Typeface.createFromAsset(getAssets(),"fonts/IRANSansWeb.ttf");
        btn_objection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_objection();
            }
        });
        btn_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               like_question();
            }
        });
        btn_debugging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_debugging();
            }
        });
        // Increments first, then loads. load_q hides this button on the last question, so the
        // index cannot pass count_all_question minus 1 through this button.
        fl_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_q=current_q+1;
                load_q("next",current_q);
                check_like();
            }
        });
        // Mirror of next: load_q hides this button at index 0, so the index cannot go below zero
        // through it.
        fl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_q=current_q-1;
                load_q("back",current_q);
                check_like();
            }
        });

        sp_lesson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // sp_q_index holds numbers as text, so a lesson whose q_index is not an integer
                // makes parseInt throw here.
                q_index=Integer.parseInt(sp_q_index[position]);
                // load_q selects the shown question's lesson: that question stays on screen.
                if (sp_id_lesson[position].equals(lesson_id[current_q]) && current_q != q_index) return;
                current_q=q_index;
                load_q("lesson",q_index);
                check_like();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        wb_q=(WebView) findViewById(R.id.wb_question);
        wb_q.getSettings().setJavaScriptEnabled(true);
        if (isNetworkAvailable()) {
            // Main answer-sheet request; its reply fills every per-question and per-lesson array
            // that the rest of the screen reads.
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_answer, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);

                        jsonArray1 = jsonObject.getJSONArray("response_test_question");

                        // count_all_question equals the length of the question array, so
                        // navigation covers every returned entry.
                        int count=jsonArray1.length();
                        count_all_question=count;
                        // A first element whose q_id is the literal "false" means the exam has no
                        // questions; only then is the no-result alert shown instead of building
                        // the sheet.
                        if(!jsonArray1.getJSONObject(0).getString("q_id").equals("false")) {
                            // Only the first response_debugging object is read, for the package
                            // id. The debugging button starts hidden, and check_like later shows
                            // it per question from status_debug.
                            JSONArray jsonArray2 = jsonObject.getJSONArray("response_debugging");
                            JSONObject obj2 = jsonArray2.getJSONObject(0);
                            package_id_user=obj2.getString("package_uesr_id");
                            btn_debugging.setVisibility(View.GONE);

                            id_q = new String[count];
                            text_q = new String[count];
                            type_question = new String[count];
                            answer = new String[count];
                            lesson_id = new String[count];
                            like_q = new String[count];
                            status_debug = new String[count];



                            JSONObject obj1;
                            int myCount=0;
                            LinearLayout linearLayout=(LinearLayout)findViewById(R.id.ln_answer);
                            // Fills all seven arrays at the same index i, keeping them parallel,
                            // then adds one tile per question to ln_answer in question order.
                            for(  int i=0;i<count;i++) {
                                obj1=jsonArray1.getJSONObject(i);
                                id_q[i] = obj1.getString("q_id");
                                lesson_id[i] = obj1.getString("lesson_id");
                                text_q[i] = obj1.getString("question");
                                type_question[i] = obj1.getString("type_q");
                                answer[i] = obj1.getString("answer");
                                like_q[i] =obj1.getString("like_q");
                                status_debug[i] =obj1.getString("status_do_debug");
                                myCount =Integer.parseInt(obj1.getString("q_id"));
                                // Answer code t gives a dark green tile, f a red one, n a light
                                // green one.
                                if (answer[i].equals("t")) {
                                    color_answer="#1b5e20";
                                } else if (answer[i].equals("f")) {
                                    color_answer="#F22613";
                                } else if (answer[i].equals("n")){
                                    color_answer="#8BC34A";
                                }

                                TextView text;
                                text = new TextView(AnswerExamFull.this);
                                // The tile's view id is its question index i; the shared listener
                                // reads it back with getId to know which question to load.
                                text.setId(i);

                                text.setText((i+1)+"");
                                text.setTextSize(18);
                                // Width and height are in pixels, not dp, so tile size varies with
                                // screen density; the label is i+1, so tiles read from 1.
                                text.setWidth(130);
                                text.setHeight(100);
                                text.setGravity(Gravity.CENTER);
                                text.setPadding(10, 10, 10, 10);
                                text.setBackgroundColor(Color.parseColor(color_answer));
                                text.setTextColor(Color.parseColor("#FFFFFF"));


                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);

                                params.setMargins(10, 10, 10, 10);

                                text.setLayoutParams(params);
                                text.setOnClickListener(listener);
                                linearLayout.addView(text);

                                }
                                // Wraps the first question in a page that loads the bundled font
                                // from assets, right-aligns text and scales images to the view
                                // width; the base URL is empty.
                                String mimeType = "text/html";
                                String encoding = "UTF-8";
                                String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>" + text_q[0] + "</body></html>";
                                wb_q.loadDataWithBaseURL("", html, mimeType, encoding, "");
                                HorizontalScrollView hor = (HorizontalScrollView) findViewById(R.id.hz_scroll);
                                hor.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        HorizontalScrollView hor=(HorizontalScrollView) findViewById(R.id.hz_scroll);
                                        hor.fullScroll(View.FOCUS_RIGHT);
                                    }
                                });

                            // Builds the spinner data. Each label is the lesson name, a space, its
                            // question count and the word for question; q_index is the question
                            // that selecting the lesson jumps to.
                            JSONArray jsonArray = jsonObject.getJSONArray("response_test_lessons");
                            int count_lesson = jsonArray.length();
                            sp_id_lesson = new String[count_lesson];
                            sp_value_lesson = new String[count_lesson];
                            sp_count_q_lesson = new String[count_lesson];
                            sp_q_index = new String[count_lesson];
                            JSONObject obj;
                            for (int i = 0; i < count_lesson; i++) {
                                obj = jsonArray.getJSONObject(i);
                                sp_id_lesson[i] = obj.getString("lesson_id");
                                sp_value_lesson[i] = obj.getString("lesson_name") + " " + obj.getString("lesson_question")+" سوال";
                                sp_count_q_lesson[i] = obj.getString("lesson_question");
                                sp_q_index[i] = obj.getString("q_index");
                            }
                            // The adapter is built over sp_value_lesson. Setting it lets the
                            // spinner report its first selection to the listener above, which then
                            // compares that lesson with the question on screen.
                            Sp_Lesson_ar adapter = new Sp_Lesson_ar(AnswerExamFull.this, R.layout.sp_search_test, sp_value_lesson);
                            sp_lesson.setAdapter(adapter);
                        }
                        else{
                            // Not cancelable, so the only exit is the button, which opens
                            // MainActivity on top of this screen.
                            AlertDialog alert = new AlertDialog.Builder(AnswerExamFull.this).create();
                            alert.setMessage("هیچ موردی پیدا نشد ");
                            alert.setCancelable(false);
                            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent=new Intent(AnswerExamFull.this,MainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                            alert.show();
                        }

                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or lacks a required key, ends in the
                        // connection dialog, whose retry restarts this screen.
                        e.printStackTrace();
                        dialog_connection();
                    }


                    // Also runs after the no-result alert and after a parse failure, so the
                    // loading dialog never stays over those dialogs.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                // Volley reads these form fields when it builds the POST body; exam_id comes from
                // the launching intent.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("exam_id", exam_id);
                    return params;
                }
            };

            // The request is queued before dialog_load is assigned. Volley delivers the reply on
            // the main thread, after onCreate has returned, so the field is already set when the
            // handler dismisses it.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(AnswerExamFull.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // This button leaves for ResultExamFull of this exam.
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent_exam = new Intent(getApplicationContext(), ResultExamFull.class);
                    intent_exam.putExtra("exam_id", exam_id);
                    intent_exam.putExtra("test_type", "test");
                    startActivity(intent_exam);

                }
            });

            dialog_load.show();
        }else{
            dialog_connection();
        }
    }

    /**
     * Syncs the two per-question buttons with the arrays at current_q. A like value of "0" shows
     * the add label with no icon; any other value shows the remove label with a heart at the end.
     * A status_debug value of "0" hides the debugging button; anything else shows it.
     */
    public void check_like(){
        if (like_q[current_q].equals("0")){
            btn_like.setText("افزودن به علاقه مندی");
            btn_like.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

        }else{
            btn_like.setText("حذف از علاقه مندی");
            Drawable img = getResources().getDrawable( R.drawable.icon_heart );
            btn_like.setCompoundDrawablesWithIntrinsicBounds(null,null,img,null);
        }
        if(status_debug[current_q].equals("0")){
            btn_debugging.setVisibility(View.GONE);
        }else{
            btn_debugging.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    /**
     * True only when an active network exists and reports connected. The manager and network info
     * are stored in fields on every call.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shared by every tile: the tile's id is its question index, so tapping tile 5 (label "5")
     * loads index 4.
     */
    View.OnClickListener listener = new View.OnClickListener()
    {
        public void onClick(View v) {
            current_q=v.getId();
            load_q("counter",current_q);
            check_like();

        }
    };


    /**
     * Callers must set current_q to index first, since the spinner sync below reads
     * lesson_id[current_q] while the page uses text_q[index]. The action argument is not read
     * here.
     */
    @SuppressLint("RestrictedApi")
    public  void load_q(String action,int index){
        String mimeType = "text/html";
        String encoding = "UTF-8";
        String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>" + text_q[index] + "</body></html>";
        wb_q.loadDataWithBaseURL("",html,mimeType,encoding,"");

        // With 10 questions, index 0 hides back, index 9 hides next, and any index from 1 to 8
        // shows both arrows.
        if (index==0){
            fl_back.setVisibility(View.INVISIBLE);
        }else{
            fl_back.setVisibility(View.VISIBLE);
        }
        if (index==count_all_question-1){
            fl_next.setVisibility(View.INVISIBLE);
        }else {
            fl_next.setVisibility(View.VISIBLE);
        }

        // indexOf gives -1 when this question's lesson id is not in sp_id_lesson. A change of
        // spinner position here is reported to the spinner listener, which leaves this question
        // shown since it is already in that lesson.
        String m_id=lesson_id[current_q];
        List<String> target_id= new ArrayList<String>(Arrays.asList(sp_id_lesson));
        int index_id=target_id.indexOf(m_id);
        sp_lesson.setSelection(index_id);
        // The counter shows the 1-based question number, so index 4 shows 5.
        tvq_status_counter.setText((index+1)+"");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_answer_full, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.btn_back:
                dialog_back();
                break;
            case R.id.btn_info:
                dialog_info();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Blocking dialog with only a retry button. Retry relaunches this activity with its original
     * intent, so the exam extras are reused and the whole load runs again.
     */
    private void dialog_connection(){
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button btn_retry=(Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is taken before finish so the new instance gets the same exam_id,
                // test_id and test_name extras.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Objection dialog for the question on screen. The question id and type are read from the
     * arrays only when send is pressed, so they follow current_q at that moment.
     */
    private void dialog_objection() {
        di_objection = new Dialog(this);
        di_objection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_objection.setContentView(R.layout.dialog_send_objection);

        Button btn_send = (Button)di_objection.findViewById(R.id.btn_send);
        TextView tv_title = (TextView)di_objection.findViewById(R.id.tv_title_dialog);
        TextView tv_description = (TextView)di_objection.findViewById(R.id.tv_obgtext);
        final EditText txt_objection = (EditText)di_objection.findViewById(R.id.txt_comment);


        tv_title.setText("اعتراض به سوال");
        tv_description.setText("در این قسمت شما می توانید گزارش اشکال سوال را چه از لحاظ املایی و چه از لحاظ محتوا اعلام نمایید.");
        txt_objection.setHint("متن اعتراض را وارد نمایید");
        btn_send.setText("ثبت اعتراض");
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, then every newline is replaced with an HTML line break, so
                // a two-line objection is sent as one string with a <br /> between the lines.
                String comment = txt_objection.getText().toString().trim();
                if(isNetworkAvailable()) {
                    String comment_br = comment.toString().replaceAll("\\n", "<br />");
                    postData_Add_Objection(id_q[current_q],type_question[current_q],comment_br);

                }
                else{
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView img = (ImageView)di_objection.findViewById(R.id.img_di_close);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_objection.dismiss();
            }
        });
        di_objection.setCancelable(false);
        di_objection.show();
    }

    /**
     * Posts an objection for one question with the exam, test and test type. On success it shows
     * the server's message in an alert; on failure it shows that message in a toast.
     */
    public void postData_Add_Objection(final String q_id,final String type_q,final String text_objection) {
        request = new StringRequest(Request.Method.POST, apiUrl.url_objection_add_question, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject1 = new JSONObject(response);
                    // Only the string "true" in success counts as accepted; any other value falls
                    // to the toast with the server's message.
                    if(jsonObject1.getString("success").equals("true")) {
                        AlertDialog alert = new AlertDialog.Builder(AnswerExamFull.this).create();
                        alert.setMessage(jsonObject1.getString("message"));
                        alert.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                    }else{
                        Toast.makeText(getApplicationContext(), ""+jsonObject1.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Runs after both branches and after a parse failure, closing the wait dialog in
                // each case.
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
        })
        {
            // q_id and type_q were captured from the arrays when the user pressed send; the test
            // and exam ids come from the activity fields.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("q_id", q_id);
                params.put("test_id",ex_test_id);
                params.put("exam_id",exam_id);
                params.put("typeq",type_q);
                params.put("test_type",ex_type_test);
                params.put("text_objection",text_objection);
                return params;
            }
        };

        requestQueue.add(request);
        dialog_load = new ProgressDialog(AnswerExamFull.this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });

        dialog_load.show();

    }

    /**
     * Question analysis dialog. It requests the difficulty level, the two answer times and the
     * per-option counts and percentages for the question at current_q, then fills the views when
     * the reply arrives. The dialog itself is shown at once, whether or not a request was sent.
     */
    private void dialog_analyze_q() {
        di_analyze = new Dialog(this);
        di_analyze.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_analyze.setContentView(R.layout.dialog_analyze_question);
        final TextView tv_q_sample,tv_q_mid,tv_q_dif,tv_prg_a,tv_prg_b,tv_prg_c,tv_prg_d,tv_prg_empty;
        final ProgressBar prg_a,prg_b,prg_c,prg_d,prg_empty;
        final TextView tv_my_time,tv_other_time;

        tv_q_sample=(TextView) di_analyze.findViewById(R.id.tv_q_sample);
        tv_q_mid=(TextView) di_analyze.findViewById(R.id.tv_q_mid);
        tv_q_dif=(TextView) di_analyze.findViewById(R.id.tv_q_dif);


        tv_prg_a=(TextView) di_analyze.findViewById(R.id.tv_prg_a);
        tv_prg_b=(TextView) di_analyze.findViewById(R.id.tv_prg_b);
        tv_prg_c=(TextView) di_analyze.findViewById(R.id.tv_prg_c);
        tv_prg_d=(TextView) di_analyze.findViewById(R.id.tv_prg_d);
        tv_prg_empty=(TextView) di_analyze.findViewById(R.id.tv_prg_empty);

        prg_a=(ProgressBar) di_analyze.findViewById(R.id.prg_a);
        prg_b=(ProgressBar) di_analyze.findViewById(R.id.prg_b);
        prg_c=(ProgressBar) di_analyze.findViewById(R.id.prg_c);
        prg_d=(ProgressBar) di_analyze.findViewById(R.id.prg_d);
        prg_empty=(ProgressBar) di_analyze.findViewById(R.id.prg_empty);

        tv_my_time=(TextView) di_analyze.findViewById(R.id.tv_my_time);
        tv_other_time=(TextView) di_analyze.findViewById(R.id.tv_other_time);

        String message_error="اتصال به سرور با مشکل مواجه شد.";
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_load_analyze_q, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jsonObject;

                    try {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {

                            // Level 1, 2 or 3 puts a triangle marker on the easy, medium or hard
                            // label and clears the other two; any other value leaves all three as
                            // the layout set them.
                            String level_q=jsonObject.getString("level_q");
                            if(level_q.equals("1")){
                                tv_q_dif.setText("");
                                tv_q_mid.setText("");
                                tv_q_sample.setText("▲");
                            }else if(level_q.equals("2")){
                                tv_q_dif.setText("");
                                tv_q_mid.setText("▲");
                                tv_q_sample.setText("");
                            }else if(level_q.equals("3")){
                                tv_q_dif.setText("▲");
                                tv_q_mid.setText("");
                                tv_q_sample.setText("");
                            }

                            tv_my_time.setText(jsonObject.getString("my_time"));
                            tv_other_time.setText(jsonObject.getString("other_time"));
                            tv_prg_a.setText(jsonObject.getString("student_counter_a")+" نفر");
                            tv_prg_b.setText(jsonObject.getString("student_counter_b")+" نفر");
                            tv_prg_c.setText(jsonObject.getString("student_counter_c")+" نفر");
                            tv_prg_d.setText(jsonObject.getString("student_counter_d")+" نفر");
                            tv_prg_empty.setText(jsonObject.getString("student_counter_empty")+" نفر");

                            // Percentages arrive as strings and are parsed to int; a non-numeric
                            // value throws NumberFormatException, which this JSONException catch
                            // does not handle.
                            prg_a.setProgress(Integer.parseInt(jsonObject.getString("student_percent_a")));
                            prg_b.setProgress(Integer.parseInt(jsonObject.getString("student_percent_b")));
                            prg_c.setProgress(Integer.parseInt(jsonObject.getString("student_percent_c")));
                            prg_d.setProgress(Integer.parseInt(jsonObject.getString("student_percent_d")));
                            prg_empty.setProgress(Integer.parseInt(jsonObject.getString("student_percent_empty")));

                        } else {
                            AlertDialog alert = new AlertDialog.Builder(AnswerExamFull.this).create();
                            alert.setMessage(jsonObject.getString("message"));
                            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alert.show();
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
                // The question id is read from id_q[current_q] when Volley builds the body, and
                // test_type is always test_full here.
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("qid", id_q[current_q]);
                    params.put("exam_id",exam_id);
                    params.put("test_type","test_full");
                    return params;
                }
            };

            requestQueue.add(request);
            dialog_load = new ProgressDialog(AnswerExamFull.this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });

            dialog_load.show();
        }else{
            Toast.makeText(getApplicationContext(), message_error, Toast.LENGTH_LONG).show();
        }
        TextView close=(TextView)di_analyze.findViewById(R.id.tv_close_dialog);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_analyze.dismiss();
            }
        });
        di_analyze.setCancelable(true);
        di_analyze.show();
    }
    /**
     * Reduced analysis using the same layout: it hides the level and option sections, so only the
     * user's time and the others' time are filled from the reply.
     */
    private void dialog_analyze_qt() {
        di_analyze = new Dialog(this);
        di_analyze.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_analyze.setContentView(R.layout.dialog_analyze_question);

        final TextView tv_my_time,tv_other_time;
        LinearLayout ln_time_q,ln_option_answer,ln_level_q;

        ln_time_q=(LinearLayout) di_analyze.findViewById(R.id.ln_time_q);
        ln_option_answer=(LinearLayout) di_analyze.findViewById(R.id.ln_option_answer);
        ln_level_q=(LinearLayout) di_analyze.findViewById(R.id.ln_level_q);
        tv_my_time=(TextView) di_analyze.findViewById(R.id.tv_my_time);
        tv_other_time=(TextView) di_analyze.findViewById(R.id.tv_other_time);
        ln_level_q.setVisibility(View.GONE);
        ln_option_answer.setVisibility(View.GONE);
        String message_error="اتصال به سرور با مشکل مواجه شد.";

        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_exam_full_load_analyze_qt, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {



                            tv_my_time.setText(jsonObject.getString("my_time"));
                            tv_other_time.setText(jsonObject.getString("other_time"));

                        } else {

                            // On failure the server message appears twice, once as a toast and
                            // once in an alert with a confirm button.
                            Toast.makeText(getApplicationContext(), ""+jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            AlertDialog alert = new AlertDialog.Builder(AnswerExamFull.this).create();
                            alert.setMessage(jsonObject.getString("message"));
                            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alert.show();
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
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("qid", id_q[current_q]);
                    params.put("exam_id",exam_id);
                    params.put("test_type","test_full");
                    return params;
                }
            };

            requestQueue.add(request);
            dialog_load = new ProgressDialog(AnswerExamFull.this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "انصراف", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });

            dialog_load.show();
        }else{
            Toast.makeText(getApplicationContext(), message_error, Toast.LENGTH_LONG).show();
        }
        TextView close=(TextView)di_analyze.findViewById(R.id.tv_close_dialog);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_analyze.dismiss();
            }
        });
        di_analyze.setCancelable(true);
        di_analyze.show();

    }
    /**
     * Navigation menu with three targets: MainActivity, the exam list, or this exam's result
     * screen. Each target starts a new activity; this screen stays on the back stack.
     */
    private void dialog_back(){
        di_back=new Dialog(AnswerExamFull.this);
        di_back.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_back.setContentView(R.layout.dialog_back_answer);
        TextView tv_back_main,tv_back_exam,tv_back_result,tv_close,tv_title;

        tv_back_main=(TextView)di_back.findViewById(R.id.tv_back_main);
        tv_back_exam=(TextView)di_back.findViewById(R.id.tv_back_exam);
        tv_back_result=(TextView)di_back.findViewById(R.id.tv_back_result);

        tv_title=(TextView) di_back.findViewById(R.id.tv_title_dialog);
        tv_title.setText("منوی بازگشت");

        tv_back_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);

            }
        });

        tv_back_exam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes gototab=tab3 in a bundle so AllExam can open on that tab.
                Intent intent =new Intent(AnswerExamFull.this,AllExam.class);
                Bundle bundle=new Bundle();
                bundle.putString("gototab","tab3");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        tv_back_result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the result screen for this exam with test_type test_full.
                Intent intent=new Intent(getApplicationContext(), ResultExamFull.class);
                intent.putExtra("exam_id",exam_id);
                intent.putExtra("test_type","test_full");

                startActivity(intent);
            }
        });

        tv_close=(TextView)di_back.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_back.dismiss();
            }
        });
        di_back.setCancelable(true);
        di_back.show();
    }

    /**
     * Reuses the back-menu layout as an info card: the main row shows the test name, the result
     * row shows the test id, and the exam row is hidden. The rows get no click listeners here.
     */
    private void dialog_info(){
        di_info=new Dialog(AnswerExamFull.this);
        di_info.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_info.setContentView(R.layout.dialog_back_answer);
        TextView tv_back_main,tv_back_exam,tv_back_result,tv_close,tv_title;

        tv_back_main=(TextView)di_info.findViewById(R.id.tv_back_main);
        tv_back_exam=(TextView)di_info.findViewById(R.id.tv_back_exam);
        tv_back_result=(TextView)di_info.findViewById(R.id.tv_back_result);

        tv_title=(TextView) di_info.findViewById(R.id.tv_title_dialog);
        tv_title.setText("مشخصات آزمون");
        tv_back_exam.setVisibility(View.GONE);
        tv_back_main.setText("نام آزمون : "+ex_test_name);
        tv_back_result.setText("کد آزمون : "+ex_test_id);


        tv_close=(TextView)di_info.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_info.dismiss();
            }
        });
        di_info.setCancelable(true);
        di_info.show();
    }

    /**
     * Debugging dialog for the question on screen. It shows the question, asks the server whether
     * a debugging thread may be added, and offers three inputs: text, an image or a recorded voice
     * note. Text and image go through Volley; the voice note goes through the async multipart
     * task.
     */
    private void dialog_debugging(){
        di_debugging=new Dialog(AnswerExamFull.this);
        di_debugging.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_debugging.setContentView(R.layout.dialog_send_debugging);


        final ImageButton btn_send_message = (ImageButton)di_debugging.findViewById(R.id.btn_send_comment);
        final ImageButton btn_send_image = (ImageButton)di_debugging.findViewById(R.id.btn_send_image);
        final ImageButton btn_voice = (ImageButton)di_debugging.findViewById(R.id.btn_send_voice);

        final EditText txt_message_debug = (EditText)di_debugging.findViewById(R.id.txt_comment);
        final TextView tv_header_msg=(TextView) di_debugging.findViewById(R.id.tv_msg);
        final Button btn_start_rec=(Button) di_debugging.findViewById(R.id.btn_start);
        final Button btn_stop=(Button) di_debugging.findViewById(R.id.btn_stop);
        final Button btn_send_voice_to_server=(Button) di_debugging.findViewById(R.id.btn_send);
        cr_timer =(Chronometer) di_debugging.findViewById(R.id.cr_timer);
        final LinearLayout ln_voice=(LinearLayout)di_debugging.findViewById(R.id.ln_voice);
        final LinearLayout ln_footer=(LinearLayout)di_debugging.findViewById(R.id.footer);
        final LinearLayout ln_loading=(LinearLayout)di_debugging.findViewById(R.id.ln_loading);
        final LinearLayout ln_message=(LinearLayout)di_debugging.findViewById(R.id.ln_message);
        final LinearLayout ln_question=(LinearLayout)di_debugging.findViewById(R.id.ln_question);
        final WebView wb_question=(WebView) di_debugging.findViewById(R.id.text_question);
        final LinearLayout ln_checkq=(LinearLayout)di_debugging.findViewById(R.id.ln_checkq);
        final Button btn_check_question=(Button) di_debugging.findViewById(R.id.btn_show_q);


        // The dialog page styles div as well as body, p and span with the bundled font, but sets
        // no image width rule, unlike the main question page.
        wb_question.getSettings().setJavaScriptEnabled(true);
        ln_question.setVisibility(View.VISIBLE);
        String mimeType = "text/html";
        String encoding = "UTF-8";
        String html = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}</style></head><body>" + text_q[current_q] + "</body></html>";
        wb_question.loadDataWithBaseURL("",html,mimeType,encoding,"");


        // The check request uses no progress dialog: ln_loading is shown until the reply arrives,
        // then it is replaced by ln_message. The error listener does nothing, so a failed call
        // leaves the loading view as it is.
        if(isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_check_add, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        ln_loading.setVisibility(View.GONE);
                        ln_message.setVisibility(View.VISIBLE);

                        JSONObject jsonObject = new JSONObject(response);


                        if (jsonObject.getString("success").equals("true")) {
                            ln_footer.setVisibility(View.VISIBLE);

                            // Any status_check_q other than "0" reveals a button whose label is
                            // the server message and whose tap opens url_q with ACTION_VIEW, in
                            // whatever app handles that URI.
                            if(!jsonObject.getString("status_check_q").equals("0")){
                                ln_checkq.setVisibility(View.VISIBLE);
                                final String url_q=jsonObject.getString("url_q");
                                btn_check_question.setText(jsonObject.getString("message"));
                                btn_check_question.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent myintent = new Intent(Intent.ACTION_VIEW);
                                        myintent.setData(Uri.parse(url_q));
                                        startActivity(myintent);
                                    }
                                });
                            }

                        }else{
                            // Refusal hides the input footer, so nothing can be sent, and shows
                            // the server's reason in red.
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
                // Sends the question type and id at current_q, the test id, and the package id
                // read from the first reply.
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("type_question",type_question[current_q]);
                    params.put("qid",  id_q[current_q]);
                    params.put("test_id",ex_test_id);
                    params.put("package_id",package_id_user);
                    return params;
                }
            };
            requestQueue.add(request);
        }else{
            Toast.makeText(getApplicationContext(),"اتصال به اینترنت برقرار نیست",Toast.LENGTH_LONG).show();
        }

        // Keeps one input mode at a time. Any typed text shows only the send-text button and
        // closes the voice panel; clearing the field brings back the image and voice buttons.
        txt_message_debug.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                boolean enableButton = txt_message_debug.getText().toString().length() > 0;
                btn_send_message.setEnabled(enableButton);

                if(txt_message_debug.getText().toString().length()>0) {
                    btn_send_message.setVisibility(View.VISIBLE);
                    btn_send_image.setVisibility(View.GONE);
                    btn_voice.setVisibility(View.GONE);
                    ln_voice.setVisibility(View.GONE);
                }else{
                    btn_send_message.setVisibility(View.GONE);
                    btn_send_image.setVisibility(View.VISIBLE);
                    btn_voice.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = txt_message_debug.getText().toString().trim();

                postData_Add_Message(message);
            }
        });
        // Opens the recording panel and sends IME_ACTION_DONE to the text field, so that its
        // editor action handling runs.
        btn_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ln_voice.setVisibility(View.VISIBLE);
                txt_message_debug.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        });
        btn_send_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        // Recording buttons start with only start enabled. Start then enables stop alone, and stop
        // re-enables start and send, so stop runs only while mediaRecorder holds a started
        // recorder.
        btn_send_voice_to_server.setEnabled(false);
        btn_stop.setEnabled(false);
        btn_start_rec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording needs both storage and microphone permission. Without them the system
                // request is shown and nothing is recorded on this tap.
                if(permissionfromdevice()){

                    File dir;

                    dir = new File(Environment.getExternalStorageDirectory()+"/pergas/files/tmp/");
                    if(!dir.exists())
                        dir.mkdirs();

                    // A random UUID name per recording, for example <uuid>_voice.3gp, keeps each
                    // take in its own file; path_file is set before setupMediaRecorder, which
                    // reads it.
                    file_name_voice= UUID.randomUUID().toString() +"_voice"+".3gp";
                    path_file=Environment.getExternalStorageDirectory() + "/pergas/files/tmp/"+file_name_voice;

                    setupMediaRecorder();

                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();

                        // The chronometer is reset before starting, so each take counts from zero
                        // rather than from an earlier pause offset.
                        resetChornometer();
                        startChornometer();


                    } catch (IOException e) {
                        // A failed prepare or start releases the recorder and returns before the
                        // button changes below, so start stays enabled for another try.
                        e.printStackTrace();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        return;
                    }

                    btn_send_voice_to_server.setEnabled(false);
                    btn_start_rec.setEnabled(false);
                    btn_stop.setEnabled(true);

                    btn_start_rec.setBackgroundResource(R.drawable.bottom_disable);
                    btn_stop.setBackgroundResource(R.drawable.bottom);
                    btn_send_voice_to_server.setBackgroundResource(R.drawable.bottom_disable);

                }else {
                    requestpermission();

                }
            }
        });
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // stop must come before release. The field is nulled so the close handler sees no
                // live recorder.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                btn_stop.setEnabled(false);
                btn_send_voice_to_server.setEnabled(true);
                btn_start_rec.setEnabled(true);
                pauseChornometer();
                btn_start_rec.setBackgroundResource(R.drawable.bottom);
                btn_stop.setBackgroundResource(R.drawable.bottom_disable);
                btn_send_voice_to_server.setBackgroundResource(R.drawable.bottom1);
            }
        });
        btn_send_voice_to_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uploads the file at path_file, the last recording made, under a non-cancelable
                // progress dialog that the async task dismisses.
                file_voice=new File(path_file);
                dialog_prgress_voice = ProgressDialog.show(AnswerExamFull.this, "", "لطفا صبر کنید...", true);
                new AsyncCallerUploadFileVoice().execute();
            }
        });



        ImageView img = (ImageView)di_debugging.findViewById(R.id.img_di_close);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases a recorder still held when the dialog is closed mid-recording, so the
                // microphone is freed.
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
     * Posts a text debugging message for the question at current_q. An empty message only shows a
     * toast; no network opens the connection dialog.
     */
    public void postData_Add_Message(final String message) {
        if(message.length()>0) {
            if (isNetworkAvailable()) {
                request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_add, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject;

                        try {
                            jsonObject = new JSONObject(response);
                            if (jsonObject.getString("success").equals("true")) {
                                final String db_id = jsonObject.getString("debug_id");
                                final String lesson_title = jsonObject.getString("lesson");
                                final String date_title = jsonObject.getString("date");
                                final String test_id_title = jsonObject.getString("test_id");

                                // Offers to open the new thread in DebuggingComment with the debug
                                // id, lesson, date and test id the server returned. "No" only
                                // closes this prompt.
                                AlertDialog.Builder dialog=new AlertDialog.Builder(AnswerExamFull.this);
                                dialog.setMessage("می خواهم از پاسخنامه خارج شوم و وارد گفتگوی رفع اشکال شوم");
                                dialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(AnswerExamFull.this, DebuggingComment.class);
                                        intent.putExtra("debug_id", db_id);
                                        intent.putExtra("lesson", lesson_title);
                                        intent.putExtra("date", date_title);
                                        intent.putExtra("test_id", test_id_title);
                                        startActivity(intent);
                                    }
                                });
                                dialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog_load.dismiss();
                                    }
                                });
                                AlertDialog alertDialog=dialog.create();
                                alertDialog.show();

                            } else {

                                Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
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
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("username", username);
                        params.put("password", password);
                        // type_request distinguishes this text post from the image post and the
                        // voice upload, which all go to the same debugging endpoint.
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
                dialog_load = new ProgressDialog(AnswerExamFull.this);
                dialog_load.setMessage("لطفا صبر کنید ...");
                dialog_load.setCancelable(false);
                dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog_load.dismiss();
                    }
                });

                dialog_load.show();
            } else {
                dialog_connection();
            }
        }else{
            Toast.makeText(getApplicationContext(), "لطفا متن پیام را وارد کنید", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toggles the like for the question at current_q. The server reply decides the new state:
     * "like" stores "1" and shows the remove label with the heart icon; any other value stores "0"
     * and shows the add label with no icon. This matches check_like, so the button stays
     * consistent when navigating away and back.
     */
    public void like_question() {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_like_dislike, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONObject jsonObject;

                    try{
                        jsonObject=new JSONObject(response);
                        if(jsonObject.getString("success").equals("true")){
                            final AlertDialog dlg_error_like=new AlertDialog.Builder(AnswerExamFull.this).create();
                            dlg_error_like.setMessage(jsonObject.getString("message"));
                            dlg_error_like.setCancelable(false);
                            dlg_error_like.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dlg_error_like.dismiss();
                                        }
                                    });
                            dlg_error_like.show();
                            if(jsonObject.getString("like").equals("like")){
                                like_q[current_q]="1";
                                btn_like.setText("حذف از علاقه مندی");
                                Drawable img = getResources().getDrawable( R.drawable.icon_heart );
                                btn_like.setCompoundDrawablesWithIntrinsicBounds(null,null,img,null);
                            }else{
                                like_q[current_q]="0";
                                btn_like.setText("افزودن به علاقه مندی");
                                btn_like.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                            }

                        }else{
                            Toast.makeText(getApplicationContext(),""+jsonObject.getString("message"), Toast.LENGTH_LONG).show();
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
                // The question id and type are read from the arrays at current_q when Volley
                // builds the body.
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

            dialog_load = new ProgressDialog(AnswerExamFull.this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });

            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    /**
     * Posts the picked image as a Base64 JPEG in the image_name field with type_request image,
     * then offers to open the new thread in DebuggingComment.
     */
    public void uploadImage() {
        if(isNetworkAvailable()){
            request = new StringRequest(Request.Method.POST,  apiUrl.url_debugging_add, new Response.Listener<String>() {
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject1 = new JSONObject(response);
                        if (jsonObject1.getString("success").equals("true")) {

                            final String db_id = jsonObject1.getString("debug_id");
                            final String lesson_title = jsonObject1.getString("lesson");
                            final String date_title = jsonObject1.getString("date");
                            final String test_id_title = jsonObject1.getString("test_id");

                            AlertDialog.Builder dialog=new AlertDialog.Builder(AnswerExamFull.this);
                            dialog.setMessage("آیا اکنون وارد گفتگو می شویم؟");
                            dialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(AnswerExamFull.this, DebuggingComment.class);
                                    intent.putExtra("debug_id", db_id);
                                    intent.putExtra("lesson", lesson_title);
                                    intent.putExtra("date", date_title);
                                    intent.putExtra("test_id", test_id_title);
                                    startActivity(intent);

                                }
                            });
                            dialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog_load.dismiss();
                                }
                            });
                            AlertDialog alertDialog=dialog.create();
                            alertDialog.show();

                        } else {

                            Toast.makeText(getApplicationContext(), "" + jsonObject1.getString("message"), Toast.LENGTH_LONG).show();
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
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("type_request", "image");
                    params.put("test_id",ex_test_id);
                    params.put("exam_id",exam_id);
                    params.put("package_id",package_id_user);
                    params.put("type_test",ex_type_test);
                    params.put("q_id",id_q[current_q]);
                    params.put("type_question",type_question[current_q]);
                    // The encoding runs when Volley reads the params, so bitmap must still hold
                    // the image set by onActivityResult at that moment.
                    params.put("image_name",image_to_string(bitmap));
                    return params;
                }
            };

            // Timeout of 20*60*1000 = 1,200,000 ms (20 minutes) with one retry and a backoff
            // multiplier of 1.0, giving a large image body time to upload.
            request.setRetryPolicy(new DefaultRetryPolicy(20 * 60 * 1000, 1, 1.0f));
            requestQueue.add(request);

            dialog_load=new ProgressDialog(AnswerExamFull.this);
            dialog_load.setMessage("در حال آپلود تصویر ...");
            dialog_load.setCancelable(false);
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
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
     * Compresses at JPEG quality 60 and Base64-encodes with the DEFAULT flag, which inserts line
     * breaks in the output.
     */
    private String image_to_string(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        byte[] bytes=stream.toByteArray();
        return android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
    }
    /**
     * Asks Dexter for camera and storage permission together. The picker options appear only when
     * both are granted; any denial ends silently.
     */
    void selectImage() {
        Dexter.withActivity(this)
                .withPermissions(new String[]
                        {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {
                    showImagePickerOptions();
                }
            }
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // keep the permission request
                token.continuePermissionRequest();
            }
        }).check();
    }
    /**
     * The picker helper reports the user's choice back through these two callbacks, each starting
     * ImagePickerActivity in its mode.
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
     * Mode 0 is the camera. The aspect ratio is unlocked and the result is bounded to 1000 by 1000
     * pixels, which keeps the later Base64 body smaller.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(AnswerExamFull.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, REQUEST_IMAGE);
    }
    /**
     * Mode 1 is the gallery, with a 16:9 default ratio that is not locked and no size bound.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(AnswerExamFull.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16);
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra("path");
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                uploadImage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the base back by the paused time so the display resumes where it stopped: paused at
     * 5000 ms and resumed at elapsed time 9000 gives base 4000, showing 5 seconds.
     */
    public void startChornometer()
    {
        if (!running)
        {
            cr_timer.setBase(SystemClock.elapsedRealtime() - pauseoffset);
            cr_timer.start();
            running=true;
        }
    }
    /**
     * Stores the shown time as the offset: base 1000 paused at elapsed time 6000 gives an offset
     * of 5000 ms.
     */
    public  void pauseChornometer ()
    {
        if (running)
        {
            cr_timer.stop();
            pauseoffset=SystemClock.elapsedRealtime() - cr_timer.getBase();
            running=false;
        }
    }
    /**
     * Zeroes both base and offset so the next start shows 0; it does not stop a running timer.
     */
    public void resetChornometer()
    {
        cr_timer.setBase(SystemClock.elapsedRealtime());
        pauseoffset=0;
    }
    /**
     * The MediaRecorder setters must be called in this order: source, then output format, then
     * encoder and output file. prepare follows in the record handler.
     */
    private void setupMediaRecorder() {
        mediaRecorder=new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(path_file);


    }
    /**
     * Requests storage and microphone permission with REQUEST_PERMISSION_CODE; the user then
     * presses start again to record.
     */
    private void requestpermission() {

        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
    }
    /**
     * True only when both WRITE_EXTERNAL_STORAGE and RECORD_AUDIO are granted.
     */
    private boolean permissionfromdevice() {
        int write_external_storage_result = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record_audio_result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        return write_external_storage_result == PackageManager.PERMISSION_GRANTED &&
                record_audio_result == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Uploads file_voice as multipart form data off the main thread, then reports the result and
     * cleans up on the main thread in onPostExecute.
     */
    private class AsyncCallerUploadFileVoice extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String charset = "UTF-8";

                // Same endpoint as the text and image posts; type_request voice and the file part
                // mark this as a voice submission.
                MultipartUtilityAll multipart = new MultipartUtilityAll(apiUrl.url_debugging_add, charset);

                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");
                multipart.addFormField("username", username);
                multipart.addFormField("password", password);
                multipart.addFormField("test_id",ex_test_id);
                multipart.addFormField("exam_id",exam_id);
                multipart.addFormField("type_request","voice");
                multipart.addFormField("type_test",ex_type_test);

                multipart.addFormField("type_question",type_question[current_q]);
                multipart.addFormField("q_id",id_q[current_q]);
                multipart.addFormField("package_id",package_id_user);

                multipart.addFilePart("uploaded_file", file_voice);

                // finish completes the body and returns the server's reply text, which
                // onPostExecute compares with "true".
                return multipart.finish();

            } catch (Exception e) {
                // Any exception closes the progress dialog, shows an error toast through
                // runOnUiThread and ends with a null result.
                if (dialog_prgress_voice.isShowing())
                    dialog_prgress_voice.dismiss();
                // toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "خطا ...", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }


        @Override
        protected void onPostExecute(String result1) {
            super.onPostExecute(result1);
            try{
                if (dialog_prgress_voice.isShowing())
                    dialog_prgress_voice.dismiss();
                // Only the exact reply "true" counts as success. A null result from a failed
                // upload makes equals throw, so that case falls into the catch and its generic
                // error toast.
                if(result1.equals("true")){
                    // On success every file in the tmp folder is deleted, not only this recording,
                    // and the debugging dialog closes.
                    File dir=new File(Environment.getExternalStorageDirectory()+"/pergas/files/tmp/");
                    if(dir.exists()){
                        String[] entries=dir.list();
                        for (String s:entries){
                            File current_file=new File(dir,s);
                            current_file.delete();
                        }
                    }

                    di_debugging.dismiss();
                    Toast.makeText(getApplicationContext(), "فایل صوتی با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(), "خطا در ارسال فایل ...", Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                Toast.makeText(getApplicationContext(), "خطا", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Spinner adapter that draws both the closed spinner and its drop-down rows with the same
     * layout and font.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {
        public Sp_Lesson_ar(Context context ,int textViewResourceId, String[] objetcs) {
            super(context,textViewResourceId,objetcs);
        }
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }
        /**
         * Inflates a new row on every call instead of reusing convertView, and reads the label
         * from sp_value_lesson, the same array the adapter was built with.
         */
        public View getCustomView(int pos,View convertView, ViewGroup paret)
        {
            LayoutInflater inflater=getLayoutInflater();
            View mycustomspinner =inflater.inflate(R.layout.sp_search_test,paret,false);
            TextView tv_title_item =(TextView) mycustomspinner.findViewById(R.id.tv_title_item);
            tv_title_item.setText(""+sp_value_lesson[pos]);
            tv_title_item.setTypeface(font_iransans);
            return mycustomspinner;
        }
    }
}
