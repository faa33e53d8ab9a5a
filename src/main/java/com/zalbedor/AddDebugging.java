/*
 * Runs a screen where a signed-in user files a new help request as typed text, a picked image or a
 * recorded voice clip, filed under a chosen package, grade and lesson. onCreate reads the stored
 * credentials and starts a background loop that periodically reports visit time. It also fetches
 * the package list; picking a package fetches that package's grade and lesson lists into parallel
 * id and title arrays. The checked radio option decides which input panel is visible and when the
 * send button is enabled. send_debug turns the spinner positions into ids and dispatches: text and
 * image go as a Volley form post with the image as Base64 JPEG, and voice goes as a multipart
 * upload on an AsyncTask. Each successful send calls goto_last_debugging, which opens the comment
 * screen of the newest request.
 */
package com.zalbedor;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * All network work goes through the one requestQueue, and every response is handled on the main
 * thread. The selected ids, the picked bitmap and the recording path are fields shared between the
 * listeners set up in onCreate and the send path.
 */
public class AddDebugging extends AppCompatActivity {

    /**
     * Supplies every endpoint this screen posts to, plus the timer_update interval in milliseconds
     * that the visit loop sleeps between reports.
     */
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Used only in onCreate, to read the stored username and password once.
     */
    DbHelper mydb;
    /**
     * Built in onCreate with a TLS-capable stack on older API levels, so it must exist before any
     * request method runs.
     */
    private RequestQueue requestQueue;
    /**
     * Overwritten by each request builder just before the request is queued, so it only ever
     * refers to the most recently built request.
     */
    private StringRequest request;

    private Spinner sp_package, sp_grade, sp_lesson;
    private TextView tv_header_msg;

    /**
     * Parallel arrays: index i of an id array pairs with index i of the matching title array and
     * with spinner position i. The grade and lesson arrays are null until loaded and are reset to
     * null on each new package choice.
     */
    private String[] sp_id_package,sp_id_grade,sp_id_lesson;
    private String[] sp_value_package,sp_value_grade,sp_value_lesson;

    private LinearLayout ln_package, ln_voice, ln_text, ln_image,ln_grade,ln_loading,ln_message,ln_lesson;
    private RadioGroup radio_group_type;
    private RadioButton option_text, option_image, option_voice;
    /**
     * Ids chosen for the request. A null value or the id "0" means nothing valid is chosen, and
     * send_debug refuses to send in either case.
     */
    private String package_id_user,package_id_grade,package_id_lesson;
    /**
     * path_file holds the absolute path of the current voice recording. It is null before the
     * first recording and after a recording fails to start.
     */
    private String respon_json = "0",path_file = null;
    private EditText txt_message_debug;
    private Button btn_send_debug, btn_select_image, btn_start, btn_stop,btn_file_delete;
    private Dialog di, di_debugging_msg;
    /**
     * dialog_load is shared by postData_Add_Message and goto_last_debugging. Each call creates a
     * fresh dialog and stores it here, and that call's response listener dismisses it.
     */
    private ProgressDialog dialog_load,dialog_prgress_voice;

    private Chronometer cr_timer;

    private String username;
    private String password;
    /**
     * The image picked for an image request. Null means no image, either because none was picked
     * or because it was deleted, and image mode keeps send disabled while it is null.
     */
    private Bitmap bitmap;
    private ProgressBar prg_grade,prg_lesson;

    
    /**
     * Request code passed to the image picker; onActivityResult acts only on results carrying this
     * code.
     */
    public static final int REQUEST_IMAGE = 100;
    
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    /**
     * mHandler is created on the main thread, so the runnables it is given run there.
     * continue_or_stop is volatile so the loop thread sees the false that onDestroy writes.
     */
    public Handler mHandler;
    public volatile boolean continue_or_stop;

    /**
     * Builds the custom toolbar and the request queue, loads credentials, and starts the visit
     * timer. It then wires each view listener and requests the package list. The grade and lesson
     * lists load only after a package is selected.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_debugging_main);

        // Forces right-to-left layout for the whole window so the labels and inputs read in that
        // direction.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        //create toolbar
        ActionBar mActionbar = getSupportActionBar();
        // The toolbar title is a plain TextView and is not wrapped by Calligraphy, so the font is
        // loaded and set on it explicitly.
        Typeface mFace = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        TextView mTitleTextView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        mTitleTextView.setLayoutParams(params);
        mTitleTextView.setText("رفع اشکال جدید");
        mTitleTextView.setTextSize(18);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setTypeface(mFace);

        // DISPLAY_SHOW_CUSTOM makes the toolbar show mTitleTextView in place of its default title.
        mActionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionbar.setCustomView(mTitleTextView);
        mActionbar.setDisplayHomeAsUpEnabled(true);

        // On API 16 through 19 the queue uses a HurlStack built on TLSSocketFactory. If that
        // factory cannot be built, both catch branches fall back to a plain HurlStack, so
        // requestQueue is always assigned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= 19) {
            HurlStack hurlStack;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e1) {
                e1.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }


        //user credentials
        mydb = new DbHelper(this);
        // The cursor is read straight away, so query_user must return it already positioned on the
        // user row. Column 1 is taken as the username and column 2 as the password.
        Cursor res = mydb.query_user();
        username = res.getString(1);
        password = res.getString(2);
        res.close();

        //for time visite start
        mHandler = new Handler();
        // The loop thread never touches views. After each sleep it posts the TimeUpdate call to
        // the main thread. If timer_update were 60000, a report would be posted about once a
        // minute until continue_or_stop turns false.
        continue_or_stop = true;
        Thread timer = new Thread(new Runnable() {
            public void run() {
                while (continue_or_stop == true) {
                    // Any exception, including an interrupt during sleep, is swallowed here, so
                    // only the flag ends the loop.
                    try {
                        Thread.sleep(apiUrl.timer_update);
                        mHandler.post(new Runnable() {
                            public void run() {
                                TimeUpdate time_visite = new TimeUpdate(AddDebugging.this);
                                time_visite.runtimer();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        });
        timer.start();

        //init
        btn_file_delete = (Button)findViewById(R.id.btn_file_delete);
        btn_send_debug = (Button) findViewById(R.id.btn_send);
        btn_start = (Button) findViewById(R.id.btn_start);
        btn_stop = (Button) findViewById(R.id.btn_stop);
        btn_select_image = (Button) findViewById(R.id.btn_select_image);
        txt_message_debug = (EditText) findViewById(R.id.txt_comment);
        tv_header_msg = (TextView) findViewById(R.id.tv_msg);

        
        //view
        ln_package = (LinearLayout) findViewById(R.id.ln_package);
        ln_voice = (LinearLayout) findViewById(R.id.ln_voice);
        ln_text = (LinearLayout) findViewById(R.id.ln_text);
        ln_image = (LinearLayout) findViewById(R.id.ln_image);
        ln_loading = (LinearLayout) findViewById(R.id.ln_loading);
        ln_message = (LinearLayout) findViewById(R.id.ln_message);

        //type option
        radio_group_type = (RadioGroup) findViewById(R.id.grp_type);
        option_text = (RadioButton) findViewById(R.id.option_text);
        option_image = (RadioButton) findViewById(R.id.option_image);
        option_voice = (RadioButton) findViewById(R.id.option_sound);

        //timer
        cr_timer = (Chronometer) findViewById(R.id.cr_timer);
        
        
        //package
        sp_package = (Spinner)findViewById(R.id.sp_package);
        ln_grade = (LinearLayout)findViewById(R.id.ln_grade);
        ln_lesson = (LinearLayout)findViewById(R.id.ln_lesson);
        sp_grade = (Spinner)findViewById(R.id.sp_grade);
        sp_lesson = (Spinner)findViewById(R.id.sp_lesson);
        
        prg_grade = (ProgressBar)findViewById(R.id.pg_grade);
        prg_lesson = (ProgressBar)findViewById(R.id.pg_lesson);

        
        
        //option text
        option_text.setOnClickListener(new View.OnClickListener() {
            // Each option handler shows only its own panel and then recomputes the send button
            // from that mode's own input. This keeps the button state correct when the user
            // switches modes after entering something.
            @Override
            public void onClick(View view) {
                ln_text.setVisibility(View.VISIBLE);
                ln_image.setVisibility(View.GONE);
                ln_voice.setVisibility(View.GONE);

                // Uses the untrimmed length, so text made only of spaces enables the button.
                // send_debug trims the text and rejects it in that case.
                int text_len = txt_message_debug.getText().toString().length();
                if (text_len > 0) {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom);
                    btn_send_debug.setEnabled(true);
                } else {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom_disable);
                    btn_send_debug.setEnabled(false);
                }
            }
        });

        option_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ln_text.setVisibility(View.GONE);
                ln_image.setVisibility(View.VISIBLE);
                ln_voice.setVisibility(View.GONE);

                // Image mode allows sending only once a bitmap has been picked and not deleted.
                if (bitmap != null) {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom);
                    btn_send_debug.setEnabled(true);
                } else {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom_disable);
                    btn_send_debug.setEnabled(false);
                }
            }
        });

        option_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ln_text.setVisibility(View.GONE);
                ln_image.setVisibility(View.GONE);
                ln_voice.setVisibility(View.VISIBLE);

                // Voice mode needs a recording path and a finished recording. A disabled stop
                // button means no recording is in progress.
                if (path_file != null && !btn_stop.isEnabled()) {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom);
                    btn_send_debug.setEnabled(true);

                } else {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom_disable);
                    btn_send_debug.setEnabled(false);

                }

            }
        });

        
        btn_send_debug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_debug();

            }
        });


        //load package
        if (isNetworkAvailable()) {
            // The package list request. On success the loading panel is hidden and the message
            // panel shown before parsing, so a JSON error still clears the spinner area.
            request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_load_package, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        ln_loading.setVisibility(View.GONE);
                        ln_message.setVisibility(View.VISIBLE);
                        JSONObject jsonobjects = new JSONObject(response);

                        //for package
                        JSONArray array_package = jsonobjects.getJSONArray("response_package");
                        int package_array_leng = array_package.length();
                        // The first element is checked before the loop. An id of "false" there
                        // marks a response with no packages, and its message is shown in the
                        // msg_debugging dialog instead of filling the spinner.
                        JSONObject j = array_package.getJSONObject(0);
                        
                        if (!j.getString("id").equals("false")) {
                            sp_id_package = new String[package_array_leng];
                            sp_value_package = new String[package_array_leng];
                            for (int i = 0; i < package_array_leng; i++) {
                                JSONObject json = array_package.getJSONObject(i);
                                sp_id_package[i] = json.getString("id");
                                sp_value_package[i] = json.getString("title");

                            }
                            // The adapter and the package row are set up only for a non-empty
                            // list. Setting the adapter triggers onItemSelected for position 0.
                            if (package_array_leng > 0) {
                                sp_package.setAdapter(new Sp_Package_ar(AddDebugging.this, R.layout.sp_search_test, sp_value_package));
                                ln_package.setVisibility(View.VISIBLE);
                            }

                        } else {
                            msg_debugging(j.getString("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On any network or server error the loading panel is hidden and the
                    // non-cancelable connection dialog is shown. Its retry button restarts the
                    // activity.
                    ln_loading.setVisibility(View.GONE);
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Volley sends these entries as form fields of the POST body.
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("username", username);
                    parameters.put("password", password);
                    return parameters;
                }
            };
            requestQueue.add(request);

        } else {
            // With no connection at start-up only a toast is shown, and the loading panel stays
            // visible.
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

        //delete image
        btn_file_delete.setOnClickListener(new View.OnClickListener() {
            // Clears the picked image and hides the delete button. The send button is then
            // recomputed from the text length, the same rule the text option uses.
            @Override
            public void onClick(View view) {
                try{
                    bitmap = null;
                    btn_file_delete.setVisibility(View.GONE);

                    int text_len = txt_message_debug.getText().toString().length();
                    if (text_len > 0) {
                        btn_send_debug.setBackgroundResource(R.drawable.bottom);
                        btn_send_debug.setEnabled(true);
                    } else {
                        btn_send_debug.setBackgroundResource(R.drawable.bottom_disable);
                        btn_send_debug.setEnabled(false);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        
        
        //on_select_package
        sp_package.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Resolves the package id for position i; an id of "0" is stored as "0", and nothing
            // more is loaded. Any other id clears the grade and lesson arrays and ids first, so a
            // previous package's grade or lesson can never be sent with the new package. It then
            // reveals both rows with their progress bars and requests the lists.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!sp_id_package[i].equals("0")){
                    package_id_user = sp_id_package[sp_package.getSelectedItemPosition()];
                } else {
                    package_id_user = "0";
                }

                if(!package_id_user.equals("0")){
                    sp_id_grade = null;
                    sp_id_lesson = null;
                    package_id_grade = null;
                    package_id_lesson = null;
                    if (isNetworkAvailable()) {
                        ln_grade.setVisibility(View.VISIBLE);
                        ln_lesson.setVisibility(View.VISIBLE);
                        prg_grade.setVisibility(View.VISIBLE);
                        prg_lesson.setVisibility(View.VISIBLE);
                        // Same credentials as the package request plus packageid. The response
                        // carries response_grade and response_lesson arrays.
                        request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_load_package_grade_lesson, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    ln_loading.setVisibility(View.GONE);
                                    ln_message.setVisibility(View.VISIBLE);
                                    JSONObject jsonobjects = new JSONObject(response);
                                    //for grade and lesson
                                    JSONArray array_grade = jsonobjects.getJSONArray("response_grade");
                                    JSONArray array_lesson = jsonobjects.getJSONArray("response_lesson");
                                    int grade_array_len = array_grade.length();
                                    int lesson_array_len = array_lesson.length();
                                    
                                    // Grade and lesson are checked separately against the "false"
                                    // marker, so one list can fill its spinner while the other
                                    // shows the red header message.
                                    JSONObject j_grade = array_grade.getJSONObject(0);
                                    JSONObject j_lesson = array_lesson.getJSONObject(0);
                                    
                                    if (!j_grade.getString("id").equals("false")) {
                                        sp_id_grade = new String[grade_array_len];
                                        sp_value_grade = new String[grade_array_len];
                                        for (int i = 0; i < grade_array_len; i++) {
                                            JSONObject json = array_grade.getJSONObject(i);
                                            sp_id_grade[i] = json.getString("id");
                                            sp_value_grade[i] = json.getString("title");

                                        }
                                        // An empty array leaves sp_id_grade as a zero-length
                                        // array, which send_debug skips, so package_id_grade stays
                                        // null and sending is refused.
                                        if (grade_array_len > 0) {
                                            sp_grade.setAdapter(new Sp_Grade_ar(AddDebugging.this, R.layout.sp_search_test, sp_value_grade));
                                        }

                                    } else {
                                        tv_header_msg.setText("پایه تحصیلی موجود نیست");
                                        tv_header_msg.setTextColor(Color.RED);
                                    }

                                    if (!j_lesson.getString("id").equals("false")) {
                                        sp_id_lesson = new String[lesson_array_len];
                                        sp_value_lesson = new String[lesson_array_len];
                                        for (int i = 0; i < lesson_array_len; i++) {
                                            JSONObject json = array_lesson.getJSONObject(i);
                                            sp_id_lesson[i] = json.getString("id");
                                            sp_value_lesson[i] = json.getString("title");

                                        }
                                        if (lesson_array_len > 0) {
                                            sp_lesson.setAdapter(new Sp_Lesson_ar(AddDebugging.this, R.layout.sp_search_test, sp_value_lesson));
                                        }

                                    } else {
                                        tv_header_msg.setText("درس موجود نیست");
                                        tv_header_msg.setTextColor(Color.RED);
                                    }
                                    // The progress bars are hidden only after both lists are
                                    // parsed. A JSON error or a network error, whose listener is
                                    // empty, leaves them showing.
                                    prg_grade.setVisibility(View.INVISIBLE);
                                    prg_lesson.setVisibility(View.INVISIBLE);
                                    
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {

                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {

                                // packageid selects whose grades and lessons the server returns.
                                Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("username", username);
                                parameters.put("password", password);
                                parameters.put("packageid", package_id_user);
                                return parameters;
                            }
                        };
                        requestQueue.add(request);
                    } else {
                        Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                    }
                }
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        
        
        
        
        //text change
        txt_message_debug.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is enabled only when text is present and the checked option's
                // label is the text-mode label. Typing while image or voice mode is checked
                // therefore always disables it.
                int text_len = txt_message_debug.getText().toString().length();
                
                int selectedId = radio_group_type.getCheckedRadioButtonId();
                final RadioButton radioButtonIn = (RadioButton) findViewById(selectedId);
                if (text_len > 0 && radioButtonIn.getText().equals("از طریق متن")) {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom);
                    btn_send_debug.setEnabled(true);
                } else {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom_disable);
                    btn_send_debug.setEnabled(false);
                }

            }
        });

        
        
        btn_select_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileImageClick();
            }
        });


        //voice start
        btn_stop.setEnabled(false);
        // The stop button starts disabled because there is nothing to stop until a recording
        // begins.
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is cleared first, so a refused permission or a failed start leaves no
                // stale recording for send_debug to upload.
                path_file = null;
                if(permissionfromdevice()) {


                    // Recordings go under the external storage directory. mkdirs creates any
                    // missing parent folders.
                    File myDir = new File(Environment.getExternalStorageDirectory() + "/pergas/files/tmp/");
                    if (!myDir.exists()) {
                        myDir.mkdirs();
                    }

                    // A random UUID gives each recording a new file name, so an earlier clip is
                    // never overwritten.
                    file_name_voice = UUID.randomUUID().toString() + "_voice.3gp";

                    path_file = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/" + file_name_voice;
                    // setupMediaRecorder reads path_file, so the path must be set before this
                    // call.
                    setupMediaRecorder();
                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                        // Reset comes before start, so the chronometer counts from zero. Reset
                        // sets pauseoffset to 0, and start then sets the base to the current time.
                        resetChornometer();
                        startChornometer();
                    } catch (IOException e) {
                        // On a prepare or start failure the recorder is released and cleared, and
                        // the path is dropped. The method then returns before the button swap, so
                        // start stays enabled for another try.
                        e.printStackTrace();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        path_file = null;
                        Toast.makeText(getApplicationContext(), "خطا ...", Toast.LENGTH_LONG).show();
                        return;
                    }


                    btn_start.setEnabled(false);
                    btn_stop.setEnabled(true);
                    btn_start.setBackgroundResource(R.drawable.bottom_disable);
                    btn_stop.setBackgroundResource(R.drawable.bottom);

                    // While recording in voice mode, send is disabled because the file is still
                    // being written.
                    int selectedId = radio_group_type.getCheckedRadioButtonId();
                    final RadioButton radioButtonIn = (RadioButton) findViewById(selectedId);
                    if (radioButtonIn.getText().equals("از طریق صوت")) {
                        btn_send_debug.setBackgroundResource(R.drawable.bottom_disable);
                        btn_send_debug.setEnabled(false);
                    }


                } else{
                    // Without both permissions this tap asks for them and does not record. The
                    // user must tap start again once they are granted.
                    requestpermission();
                    Toast.makeText(getApplicationContext(),
                            "دستگاه شما اجازه ضبط صدا را صادر نکرده است." ,Toast.LENGTH_LONG).show();
                }

            }
        });

        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping finalises the 3GP file at path_file. The recorder is then released and
                // set to null, so onDestroy skips it.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                btn_stop.setEnabled(false);
                btn_start.setEnabled(true);
                // Pausing keeps the elapsed time on screen so the user can see how long the clip
                // is.
                pauseChornometer();
                btn_start.setBackgroundResource(R.drawable.bottom);
                btn_stop.setBackgroundResource(R.drawable.bottom_disable);

                int selectedId = radio_group_type.getCheckedRadioButtonId();
                final RadioButton radioButtonIn = (RadioButton) findViewById(selectedId);
                // In voice mode the finished recording enables send, matching the rule the voice
                // option applies.
                if (radioButtonIn.getText().equals("از طریق صوت")) {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom);
                    btn_send_debug.setEnabled(true);
                }

            }
        });
        //voice end
    }
    
    
    
    /**
     * Reads the grade and lesson ids from the current spinner positions at send time, because
     * those spinners have no selection listeners. All three ids must be non-null and not "0". For
     * example, if package "12" is chosen but the grade at position 0 has id "0", only the
     * selection toast appears. Otherwise it dispatches on the checked option's label.
     */
    public void send_debug(){

        if(sp_id_grade != null && sp_id_grade.length > 0) {
            package_id_grade = sp_id_grade[sp_grade.getSelectedItemPosition()];
        }

        if(sp_id_lesson != null && sp_id_lesson.length > 0) {
            package_id_lesson = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
        }

        if(package_id_user == null || package_id_user.equals("0") || package_id_grade == null ||
                package_id_grade.equals("0") || package_id_lesson == null || package_id_lesson.equals("0")){
            Toast.makeText(getApplicationContext(), "لطفا بسته آموزشی، پایه و درس مورد نظر را انتخاب کنید", Toast.LENGTH_LONG).show();

        }else {
            int selectedId = radio_group_type.getCheckedRadioButtonId();
            final RadioButton radioButtonIn = (RadioButton) findViewById(selectedId);

            if (radioButtonIn.getText().equals("از طریق متن")) {
                String msg = txt_message_debug.getText().toString().trim();
                if (msg.length() > 0) {
                    // Sends the trimmed text. The text-mode rules of postData_Add_Message apply
                    // from here.
                    postData_Add_Message(package_id_user,package_id_grade,package_id_lesson, msg, "text");
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا متن درخواست را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            } else if (radioButtonIn.getText().equals("از طریق تصویر")) {
                if (bitmap != null) {
                    // A null message reaches postData_Add_Message only here, where the bitmap is
                    // non-null. That method's check tests the bitmap first, so the message is not
                    // read.
                    postData_Add_Message(package_id_user,package_id_grade,package_id_lesson, null, "image");
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا تصویر مورد نظر را انتخاب نمایید", Toast.LENGTH_LONG).show();

                }
            } else if (radioButtonIn.getText().equals("از طریق صوت")) {
                if(path_file != null){
                    // file_voice must be set before execute, because doInBackground reads the
                    // field rather than a parameter.
                    file_voice = new File(path_file);
                    new AsyncCallerUploadFileVoice().execute();
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا سوال مورد نظر را ضبط نمایید", Toast.LENGTH_LONG).show();

                }
            }else {
                // Reached when the checked option matches none of the three labels.
                Toast.makeText(getApplicationContext(), "لطفا پس از ضبط صدا دکمه ارسال را لمس نمایید", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_debug, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.btn_home:
                // The home item opens MainActivity on top of this screen without finishing it.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
                break;
            case android.R.id.home:
                // The toolbar up arrow goes through onBackPressed, which finishes this screen and
                // opens Debugging.
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports only whether the device has an active, connected network, not whether the server can
     * be reached. It refreshes both cached fields on each call.
     */
    private boolean isNetworkAvailable() {

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its configured font to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Shows a non-cancelable dialog whose only way out is retry. Retry finishes this activity and
     * starts it again with the same intent, so onCreate repeats the package fetch.
     */
    private void dialog_connection() {

        di = new Dialog(AddDebugging.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button dialog_btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);


        dialog_btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent refresh = getIntent();
                finish();
                startActivity(refresh);

            }
        });


        di.setCancelable(false);
        di.show();
    }


    /**
     * Asks the server for the user's newest request. On success it opens DebuggingComment with the
     * returned debug_id and fixed placeholder text for lesson, date and test_id; otherwise it
     * toasts the server message. Either branch dismisses dialog_load, but the error listener does
     * nothing, so after a network error only the cancel button closes the dialog.
     */
    public void goto_last_debugging() {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_goto_last, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonobjects = new JSONObject(response);
                        String success = jsonobjects.getString("success");
                        if (success.equals("true")) {
                            Intent i = new Intent(AddDebugging.this,DebuggingComment.class);
                            i.putExtra("debug_id",jsonobjects.getString("debug_id"));
                            i.putExtra("lesson","متفرقه");
                            i.putExtra("date","متفرقه");
                            i.putExtra("test_id","متفرقه");
                            startActivity(i);

                        } else {
                            Toast.makeText(getApplicationContext(), "" + jsonobjects.getString("message"), Toast.LENGTH_LONG).show();
                        }

                        // Volley delivers responses on the main thread after this method has
                        // returned, so by this point dialog_load holds the dialog created below.
                        dialog_load.dismiss();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("username", username);
                    parameters.put("password", password);
                    return parameters;
                }
            };
            requestQueue.add(request);

            // The wait dialog is created after the request is queued and cannot be dismissed by
            // tapping outside it. Its cancel button only closes the dialog; the request is not
            // cancelled.
            dialog_load = new ProgressDialog(AddDebugging.this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);

            dialog_load.setButton(dialog_load.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog_load.dismiss();
                }
            });

            dialog_load.show();

        } else {
            dialog_connection();
        }
    }

    /**
     * Posts a text or image request to url_debugging_add_free. It first rechecks that all three
     * ids are set and that either an image or a message exists. On success it dismisses the wait
     * dialog, toasts, and chains to goto_last_debugging. On failure it dismisses the dialog and
     * toasts the server message or a generic error.
     */
    public void postData_Add_Message(final String package_id, final String grade_id, final String lesson_id, final String message, final String type_send) {
        if(package_id_user == null || package_id_grade == null || package_id_lesson == null){
            Toast.makeText(getApplicationContext(), "لطفا بسته آموزشی را انتخاب کنید", Toast.LENGTH_LONG).show();
        } else {
            if (bitmap == null && message.length() <= 0) {
                Toast.makeText(getApplicationContext(), "لطفا متن پیام یا تصویر را وارد کنید", Toast.LENGTH_LONG).show();
            } else {
                if (isNetworkAvailable()) {
                    request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_add_free, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonobjects = new JSONObject(response);
                                String success = jsonobjects.getString("success");
                                if (success.equals("true")) {
                                    dialog_load.dismiss();
                                    Toast.makeText(getApplicationContext(), "درخواست شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();
                                    goto_last_debugging();
                                } else {
                                    Toast.makeText(getApplicationContext(), "" + jsonobjects.getString("message"), Toast.LENGTH_LONG).show();
                                    dialog_load.dismiss();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            dialog_load.dismiss();
                            Toast.makeText(getApplicationContext(), "خطا ...", Toast.LENGTH_LONG).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {

                            // Volley calls getParams when it builds the body, so the bitmap is
                            // encoded at send time rather than when the request is created.
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("username", username);
                            parameters.put("password", password);
                            parameters.put("type_request", type_send);

                            parameters.put("package_id", package_id);
                            parameters.put("grade_id", grade_id);
                            parameters.put("lesson_id", lesson_id);

                            // Only text requests carry a message field, and only image requests
                            // with a bitmap carry image_name. type_request tells the server which
                            // of the two to expect.
                            if (type_send.equals("text")) {
                                parameters.put("message", message);
                            }

                            if (bitmap != null && type_send.equals("image")) {
                                parameters.put("image_name", image_to_string(bitmap));
                            }

                            return parameters;
                        }
                    };
                    // The timeout is 1500000 ms, which is 25 minutes, with one retry and a backoff
                    // multiplier of 1. This leaves room for a large Base64 image body.
                    request.setRetryPolicy(new DefaultRetryPolicy(1500000, 1, 1f));
                    requestQueue.add(request);

                    // Same non-cancelable wait dialog as in goto_last_debugging; it is dismissed
                    // by either response listener.
                    dialog_load = new ProgressDialog(AddDebugging.this);
                    dialog_load.setMessage("لطفا صبر کنید ...");
                    dialog_load.setCancelable(false);

                    dialog_load.setButton(dialog_load.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialog_load.dismiss();
                        }
                    });

                    dialog_load.show();
                } else {
                    dialog_connection();
                }

            }

        }
    }

    /**
     * Shows the server's message in a non-cancelable dialog. Its go button opens Packages and its
     * close text opens MainActivity.
     */
    public void msg_debugging(String msg_txt){

        di_debugging_msg = new Dialog(AddDebugging.this);
        di_debugging_msg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_debugging_msg.setContentView(R.layout.dialog_msg_debugging);

        Button di_btn_go = (Button) di_debugging_msg.findViewById(R.id.btn_go);
        TextView di_tv_title = (TextView) di_debugging_msg.findViewById(R.id.tv_title_dialog);
        TextView di_tv_close = (TextView) di_debugging_msg.findViewById(R.id.tv_close_dialog);
        TextView tv_msg = (TextView) di_debugging_msg.findViewById(R.id.tv_msg);

        tv_msg.setText(msg_txt);

        di_btn_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent int_buyer = new Intent(getApplicationContext(), Packages.class);
                startActivity(int_buyer);
            }
        });

        di_tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        });

        di_debugging_msg.setCancelable(false);
        di_debugging_msg.show();


    }
    /**
     * Compresses the bitmap to JPEG at quality 60 and Base64-encodes the bytes. With the DEFAULT
     * flag, Android's encoder inserts line breaks into the output.
     */
    private String image_to_string(Bitmap bitmap) {
        ByteArrayOutputStream bytearray_output_stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytearray_output_stream);
        byte[] img = bytearray_output_stream.toByteArray();
        return android.util.Base64.encodeToString(img, android.util.Base64.DEFAULT);
    }

    /**
     * Every row in both the closed spinner and its drop-down comes from getCustomView. That method
     * inflates a fresh sp_search_test row each time and takes its title from sp_value_package, so
     * that array must stay the one the adapter was built with.
     */
    public class Sp_Package_ar extends ArrayAdapter<String> {

        public Sp_Package_ar(Context ctx, int textViewResourceId, String[] objects) {
            super(ctx, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so each call inflates a new row.
            LayoutInflater inflater = getLayoutInflater();
            View mySpin = inflater.inflate(R.layout.sp_search_test, parent, false);
            TextView main_text = (TextView) mySpin.findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_package[position]);

            return mySpin;
        }


    }



    /**
     * Same row-building scheme as Sp_Package_ar, reading titles from sp_value_grade by spinner
     * position.
     */
    public class Sp_Grade_ar extends ArrayAdapter<String> {

        public Sp_Grade_ar(Context ctx, int textViewResourceId, String[] objects) {
            super(ctx, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpin = inflater.inflate(R.layout.sp_search_test, parent, false);
            TextView main_text = (TextView) mySpin.findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_grade[position]);

            return mySpin;
        }


    }


    /**
     * Same row-building scheme as Sp_Package_ar, reading titles from sp_value_lesson by spinner
     * position.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {

        public Sp_Lesson_ar(Context ctx, int textViewResourceId, String[] objects) {
            super(ctx, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpin = inflater.inflate(R.layout.sp_search_test, parent, false);
            TextView main_text = (TextView) mySpin.findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_lesson[position]);

            return mySpin;
        }


    }


    //timer
    private boolean running;
    /**
     * running records whether the chronometer is ticking. pauseoffset holds the milliseconds shown
     * at the last pause, so a later start resumes from there.
     */
    private long pauseoffset;
    //voice
    private String file_name_voice;
    /**
     * Non-null only between a successful start and stop, or from setup until a start failure
     * clears it. onDestroy uses that to decide whether to release it.
     */
    MediaRecorder mediaRecorder;




    /**
     * Sets the base to now minus pauseoffset, so the display resumes where it stopped. For
     * example, paused at 5000 ms and restarted at elapsed time 100000, the base becomes 95000 and
     * the display shows 0:05. The running guard makes a second call do nothing.
     */
    public void startChornometer(){
        if(!running){
            cr_timer.setBase(SystemClock.elapsedRealtime() - pauseoffset);
            cr_timer.start();
            running = true;
        }
    }

    /**
     * Saves the elapsed milliseconds as pauseoffset. The display stays frozen at that value until
     * the next start.
     */
    public void pauseChornometer(){
        if(running){
            cr_timer.stop();
            pauseoffset = SystemClock.elapsedRealtime() - cr_timer.getBase();
            running = false;
        }
    }

    /**
     * Moves the base to now and clears the offset, but leaves running unchanged. The start handler
     * calls it only while the chronometer is stopped.
     */
    public void resetChornometer(){
        cr_timer.setBase(SystemClock.elapsedRealtime());
        pauseoffset = 0;
    }
    
    private void setupMediaRecorder(){
        // MediaRecorder requires this order: source, then output format, then encoder and output
        // file, all before prepare. The result is a 3GP file with AMR narrowband audio written to
        // path_file.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(path_file);

    }


    private void requestpermission() {
        // Asks for storage and microphone together under REQUEST_PERMISSION_CODE, the same pair
        // that permissionfromdevice checks.
        ActivityCompat.requestPermissions(this,new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO
                },REQUEST_PERMISSION_CODE
                );

    }

    private boolean permissionfromdevice() {

        // Recording starts only when both storage write and microphone are granted.
        int write_external_storage_result = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record_audio_result = ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO);
        return  write_external_storage_result == PackageManager.PERMISSION_GRANTED &&
                record_audio_result == PackageManager.PERMISSION_GRANTED;
    }

    //voice end


    //for image
    void onProfileImageClick() {
        // Opens the image picker options only when both camera and storage are granted. When a
        // rationale is due, the token continues the request so the system prompt appears again.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            showImagePickerOptions();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }


    private void showImagePickerOptions() {
        // The two callbacks launch the same picker activity in camera or gallery mode; both return
        // through onActivityResult with REQUEST_IMAGE.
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

    private void launchCameraIntent() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        // Option 0 selects the camera. The crop ratio starts at 1:1 but is not locked, and the
        // result is capped at 1000 by 1000 pixels.
        intent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1); // 16x9, 1x1, 3:4, 3:2
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);


        startActivityForResult(intent, REQUEST_IMAGE);
    }

    private void launchGalleryIntent() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        // Option 1 selects the gallery. The crop ratio starts at 16:9 but is not locked, and no
        // size cap is requested.
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16); // 16x9, 1x1, 3:4, 3:2
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            // The picker returns the cropped image's Uri under the "path" extra, and the bitmap is
            // loaded from it.
            Uri _uri = data.getParcelableExtra("path");
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), _uri);

                // The delete button appears only after a successful load. The send button is
                // enabled only while image mode is checked.
                btn_file_delete.setVisibility(View.VISIBLE);

                int selectedId = radio_group_type.getCheckedRadioButtonId();
                final RadioButton radioButtonIn = (RadioButton) findViewById(selectedId);
                if (radioButtonIn.getText().equals("از طریق تصویر")) {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom);
                    btn_send_debug.setEnabled(true);
                } else {
                    btn_send_debug.setBackgroundResource(R.drawable.bottom_disable);
                    btn_send_debug.setEnabled(false);
                }


            } catch (IOException e) {
                // If loading fails, the previous bitmap and button states stay as they were.
                e.printStackTrace();
            }
        }
    }


    /**
     * Uploads the recorded voice file off the main thread and shows a wait dialog for the whole
     * upload. Only a completed upload moves on to the newest request.
     */
    private class AsyncCallerUploadFileVoice extends AsyncTask<Void, Void, Void> {
        /**
         * Created with the task, on the main thread that calls execute in send_debug.
         */
        ProgressDialog pdLoading = new ProgressDialog(AddDebugging.this);
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask orders those two
         * steps.
         */
        boolean upload_failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdLoading.setMessage("در حال بارگذاری فایل ...");
            pdLoading.show();


            //this method will be running on UI thread
        }

        @Override
        protected Void doInBackground(Void... params) {

            //this method will be running on background thread so don't update UI from here

            try {
                // Uses the same endpoint as text and image requests. type_request "voice" and the
                // uploaded_file part tell the server what was sent.
                String requestURL = apiUrl.url_debugging_add_free;
                String charset = "UTF-8";


                MultipartUtilityAll multipart = new MultipartUtilityAll(requestURL, charset);

                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");

                multipart.addFormField("username", username);
                multipart.addFormField("password", password);
                // The ids are read from fields at upload time; send_debug checked them just before
                // execute.
                multipart.addFormField("package_id", package_id_user);
                multipart.addFormField("grade_id", package_id_grade);
                multipart.addFormField("lesson_id", package_id_lesson);
                multipart.addFormField("type_request", "voice");

                multipart.addFilePart("uploaded_file", file_voice);

                // finish sends the multipart body and completes the request. Any exception before
                // or during it marks the upload as failed.
                multipart.finish();


            } catch (Exception e) {
                upload_failed = true;
                // The toast is posted to the main thread because this code runs on the background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "خطا ...", Toast.LENGTH_LONG).show();
                    }
                });
            }


            return null;
        }

        /**
         * Runs whether or not the upload threw. Failures are reported by the toast in
         * doInBackground; only a completed upload moves the screen on to the latest request.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            pdLoading.dismiss();
            if (!upload_failed) {
                goto_last_debugging();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag ends the loop thread after its current sleep. Removing the handler's
        // pending runnables stops a visit report that is already queued from running after
        // destroy.
        continue_or_stop = false;
        mHandler.removeCallbacksAndMessages(null);
        // A recording still in progress is released so the microphone is freed.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, and Debugging is then started in its place.
        super.onBackPressed();
        startActivity(new Intent(AddDebugging.this,Debugging.class));
    }

    //timer
    public void runtimer() {

        // Posts the stored credentials to url_time_visite. The response is only parsed, and errors
        // are ignored, so the call has no visible effect on this screen.
        request = new StringRequest(Request.Method.POST, apiUrl.url_time_visite, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonobjects = new JSONObject(response);
                    String success = jsonobjects.getString("success");
                    if (success.equals("true")) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("username", username);
                parameters.put("password", password);
                return parameters;
            }
        };
        requestQueue.add(request);
    }


    /**
     * Request code used by requestpermission for the storage and microphone request.
     */
    final int REQUEST_PERMISSION_CODE=1000;
    ListView list;
    /**
     * Names the same temporary folder that the start handler writes voice recordings into.
     */
    private String uploadFilePath = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/";
    /**
     * Points at the recording to upload; send_debug sets it from path_file just before starting
     * the upload task.
     */
    public File file_voice = null;

}
