/*
 * Shows one support conversation, picked by the "debug_id" intent extra, and lets the user add
 * text, image or recorded voice messages to it. onCreate reads the stored credentials through
 * DbHelper and posts them with the id to load the conversation. The response fills the header,
 * decides whether the conversation is still open, and feeds the parallel ar_* arrays into the
 * CustomListt adapter. Each successful send or close restarts the activity with its own intent,
 * which reloads everything. Voice clips are recorded to a temporary file and uploaded by an
 * AsyncTask, and voice rows play through one shared MediaPlayer governed by intialStage and
 * playPause.
 */
package com.zalbedor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.github.chrisbanes.photoview.PhotoView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;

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
 * Network, dialog and media state all live in fields, so every listener and inner class below
 * reads and writes the same credentials, debug_id, player and recorder.
 */
public class DebuggingComment extends AppCompatActivity {
    /**
     * Request code used by both picker launches; onActivityResult acts only on results that carry
     * it together with RESULT_OK.
     */
    public static final int REQUEST_IMAGE = 100;
    private static final String TAG = DebuggingComment.class.getSimpleName();

    /**
     * Parallel arrays filled from one list response, one slot per message, so index i in every
     * array describes the same message. They are static, so they outlive this instance and are
     * replaced only by the next successful load.
     */
    private static String[] ar_id;
    private static String[] ar_debug_id;
    private static String[] ar_type_msg;
    private static String[] ar_user_id;
    private static String[] ar_message;
    private static String[] ar_date_msg;
    private static String[] ar_status;
    //------------------------------------------------
    private String lesson;
    private String date;
    private String tes_id;
    //-------------------------------------------------
    private TextView tv_lesson;
    private TextView tv_date;
    private TextView tv_test_id;
    private TextView tv_title_close;
    private EditText txt_message;
    private ImageButton btn_send_message;
    private ImageButton btn_send_image;
    private ImageButton btn_send_voice;
    private LinearLayout ln_header_info;
    private LinearLayout ln_close_debug;
    private LinearLayout ln_footer;
    private LinearLayout ln_star;
    private ImageView rating_star;
    //------------------------------------------------
    private String respone_server = null;
    /**
     * Conversation status taken from the server's "price" field: "0" means open, and any other
     * value means closed and doubles as the star rating. It starts as "1", so until the list
     * response arrives the close dialog treats the conversation as closed.
     */
    private String status_debug = "1";
    //--------------------------------------------------
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    DbHelper mydb;
    //-----------------------------------------------------------------
    private String user_id;
    private String username;
    private String password;
    private String avatar;
    private String debug_id;
    //--------------------------------------------------
    private RequestQueue requestQueue;
    private RequestQueue requestQueue_send_image;
    //--------------------------------------------------
    private StringRequest request;
    private static Context context_my;
    private Dialog di;
    private Dialog di_close_debugging;
    private ProgressDialog dialog_load;
    private ProgressDialog dialog_image_send;
    //---------------------------------------------------
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    ListView list;
    private Bitmap bitmap;
    //---------------------------------------------------
    final int ReadExternalRequestCode = 200;
    final int IMG_REQUEST = 1;
    final int REQUEST_CAMERA = 2;
    //---------------------------------------------------
    private StringRequest request_send_image;
    ApiUrl apiUrl = new ApiUrl();
    private ImageView btn_show_question;
    private Dialog di_load_question;
    private TextView tv_title_question;
    //------------------------------------------------------
    private String str_question = "متن سوال";
    //-------------------------------------------------------
    private String voice_link = "";
    final int REQUEST_PERMISSION_CODE = 1000;
    //-------------------------------------------------------
    private MenuItem item_btn_question;
    /**
     * Question type from the status response; "f" hides the question box and the question menu
     * item. It starts as "q" until the response sets it.
     */
    private String type_free_question = "q";
    private int status_icon_qutstion = 1;
    //-------------------------------------------------------------------------
    private String uploadFilePath = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/";
    int serverResponseCode = 0;
    //-------------------------------------------------------------------------
    private boolean intialStage = true;
    private MediaPlayer mediaPlayer;
    private Dialog di_record_voice;
    //--------------------------------------------------------
    private LinearLayout ln_box_question;
    private WebView wb_question;
    //--------------------------------------------------------
    private String file_name_voice;
    /**
     * Name and full path of the current recording, set on each start tap before setupMediaRecorder
     * reads path_file as the output file; the send button later uploads the file at this path.
     */
    private String path_file;
    private ProgressDialog dialog_prgress_voice;
    private File file_voice = null;
    //---------------------
    private Chronometer cr_timer;
    /**
     * Milliseconds the chronometer had counted when it was last paused; startChornometer subtracts
     * this from the new base so the count carries on.
     */
    private long pauseoffset;
    /**
     * Guards the chronometer helpers so a second start or a second pause in a row changes nothing.
     */
    private boolean running;
    //----------------------------------------------------------

    public boolean continue_or_stop;
    MediaRecorder mediaRecorder;
    /**
     * True between a tap that starts or resumes playback and the next tap that pauses it. It is
     * shared by every play button in the list, not kept per row.
     */
    private boolean playPause;
    public Handler mHandler;



    /**
     * The annotation covers setLayoutDirection below, which exists from API 17; the whole window
     * is then laid out right to left.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debugging_comment);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        //-------------------------------------------------------------------------------------------------------
        ActionBar actionBar = getSupportActionBar();
        //--------------------------------------------------------------------------------------------------------------
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            // On API 16 to 19 the queue is built on a HurlStack given a TLSSocketFactory; every
            // other version uses Volley's default stack.
            HurlStack hurlStack;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // If the socket factory cannot be created, the queue is still built on a plain
                // HurlStack, so loading continues instead of stopping here.
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(DebuggingComment.this);
        }
        // The same asset font is also referenced by path inside both question HTML templates, so
        // moving or renaming it means changing all three places.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        list = (ListView) findViewById(R.id.list);
        tv_lesson = (TextView) findViewById(R.id.tv_lesson);
        tv_test_id = (TextView) findViewById(R.id.tv_test_id);
        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_send_message = (ImageButton) findViewById(R.id.btn_send_comment);
        btn_send_image = (ImageButton) findViewById(R.id.btn_send_image);
        btn_send_voice = (ImageButton) findViewById(R.id.btn_send_voice);
        txt_message = (EditText) findViewById(R.id.txt_comment);
        ln_header_info = (LinearLayout) findViewById(R.id.header);
        ln_close_debug = (LinearLayout) findViewById(R.id.ln_title_close);
        ln_star = (LinearLayout) findViewById(R.id.ln_star);
        tv_title_close = (TextView) findViewById(R.id.tv_title_close);
        rating_star = (ImageView) findViewById(R.id.rating_star);
        ln_footer = (LinearLayout) findViewById(R.id.ln_footer);
        wb_question = (WebView) findViewById(R.id.wb_question);
        final LinearLayout ln_title_question = (LinearLayout) findViewById(R.id.ln_title_question);
        final LinearLayout ln_question = (LinearLayout) findViewById(R.id.ln_question);
        final ImageView img_arrow_state = (ImageView) findViewById(R.id.img_arrow);
        tv_title_question = (TextView) findViewById(R.id.tv_title_question);
        ln_box_question = (LinearLayout) findViewById(R.id.ln_box_q);
        btn_show_question = (ImageView) findViewById(R.id.img_max_q);
        // Application context kept in a static field; the adapter uses it only to locate the cache
        // directory that holds the avatar file.
        context_my = getApplicationContext();
        //-----------------------------------------------------------------------------------------

        debug_id = getIntent().getStringExtra("debug_id");
        // A plain TextView replaces the action bar title so the title can use the custom font,
        // size and colour.
        TextView tv = new TextView(getApplicationContext());
        tv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText("رفع اشکال: " + debug_id);
        tv.setTextSize(21);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(font);

        // DISPLAY_SHOW_CUSTOM on its own drops the default title and shows only the custom view;
        // the next call turns the up arrow back on, and onOptionsItemSelected handles its tap.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(tv);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //--------------------------------------------------------------------------------------------
        mydb = new DbHelper(DebuggingComment.this);
        // Reads the stored user row by column index: 0 is the user id that the adapter compares
        // with each message, 1 and 2 are the credentials sent with every request, and 8 is the
        // avatar file name.
        Cursor cr = mydb.query_user();
        user_id = cr.getString(0);
        username = cr.getString(1);
        password = cr.getString(2);
        avatar = cr.getString(8);
        cr.close();
        //-----------------------------------------------------------------------------------------
        txt_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box shows the image and voice buttons; any typed character swaps them
                // for the send button, so only one kind of message can be started at a time. Text
                // made only of spaces still counts here, but postData_Add_Message trims and
                // rejects it.
                boolean enableButton = txt_message.getText().toString().length() > 0;
                btn_send_message.setEnabled(enableButton);
                if (txt_message.getText().toString().length() > 0) {
                    btn_send_message.setVisibility(View.VISIBLE);
                    btn_send_image.setVisibility(View.GONE);
                    btn_send_voice.setVisibility(View.GONE);

                } else {
                    btn_send_message.setVisibility(View.GONE);
                    btn_send_image.setVisibility(View.VISIBLE);
                    btn_send_voice.setVisibility(View.VISIBLE);
                }
            }
        });
        //-------------------------------------------
        // send message to server
        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postData_Add_Message();
            }
        });

        btn_send_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voice_record();
            }
        });

        //-----------------------------------------------------------
        btn_send_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        //------------------------------------
        btn_show_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_question_dialog();
            }
        });
        //---------------------------------------------------
        tv_title_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the collapsible question panel. A visible panel fades to alpha 0 and is
                // set GONE only when the fade ends, so it stays laid out during the animation. A
                // hidden panel is made visible first and then slides and fades in, and the arrow
                // turns 180 degrees to mark the open state.
                if (findViewById(R.id.ln_question).getVisibility() == View.VISIBLE) {
                    ln_question
                            .animate()
                            .translationY(0)
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    ln_question.setVisibility(View.GONE);
                                }
                            });
                    img_arrow_state.setRotation(0);
                } else {
                    ln_question.setVisibility(View.VISIBLE);
                    // The XML slide animation and the alpha animator run together; the alpha
                    // animator is what brings back full opacity after the 0 alpha left by the last
                    // collapse.
                    Animation animFadeIn = AnimationUtils.loadAnimation(DebuggingComment.this, R.anim.side_up);
                    animFadeIn.setDuration(400);
                    ln_question.setAnimation(animFadeIn);
                    ln_question.animate();
                    animFadeIn.start();
                    ln_question
                            .animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    ln_question.setVisibility(View.VISIBLE);
                                }
                            });
                    img_arrow_state.setRotation(180);
                }
            }
        });
        //-----------------------------------------------------------------------------------------
        if(isNetworkAvailable()) {
            // Loads the status and all messages in one POST; the parameters come from getParams,
            // which Volley calls when it builds the request body.
            request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_comment_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_debug_comment");
                        int size_arr = jsonArray1.length();
                        // The server marks an empty conversation by putting "false" in the first
                        // message's id. A response whose array is empty makes getJSONObject(0)
                        // throw, which lands in the catch below and leaves the list unset.
                        if (jsonArray1.getJSONObject(0).getString("id").equals("false")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(DebuggingComment.this).create();
                            alertDialog.setMessage("هیچ موردی پیدا نشد ");
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog cannot be cancelled, so this button is
                                            // its only exit; it opens MainActivity without
                                            // finishing this activity.
                                            Intent intent_main = new Intent(DebuggingComment.this, MainActivity.class);
                                            startActivity(intent_main);
                                        }
                                    });
                            alertDialog.show();
                        } else {
                            // The first object of the status array carries the header values; its
                            // "price" field is reused as both the open/closed flag and the rating.
                            JSONArray jsonArray = jsonObject.getJSONArray("response_debug_status");
                            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                            status_debug = jsonObject1.getString("price");
                            type_free_question = jsonObject1.getString("type_question");

                            tv_date.setText(jsonObject1.getString("date_send"));
                            tv_lesson.setText(jsonObject1.getString("lesson"));
                            tv_test_id.setText("آزمون: " + jsonObject1.getString("test_id"));
                            // An open conversation keeps the footer for sending and lets the close
                            // label open the rating dialog.
                            if (status_debug.equals("0")) {
                                tv_title_close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog_close_debugging();
                                    }
                                });

                            } else {
                                ln_footer.setVisibility(View.GONE);
                                tv_title_close.setText("گفتگو به اتمام رسیده است");
                                ln_star.setVisibility(View.VISIBLE);
                                // A closed conversation shows a fixed star image. For example "3"
                                // picks star3, while any value outside "2" to "5", such as "1" or
                                // "9", falls through to star1.
                                if (status_debug.equals("5")) {
                                    rating_star.setImageResource(R.drawable.star5);
                                } else if (status_debug.equals("4")) {
                                    rating_star.setImageResource(R.drawable.star4);
                                } else if (status_debug.equals("3")) {
                                    rating_star.setImageResource(R.drawable.star3);
                                } else if (status_debug.equals("2")) {
                                    rating_star.setImageResource(R.drawable.star2);
                                } else {
                                    rating_star.setImageResource(R.drawable.star1);
                                }
                                rating_star.setEnabled(false);

                            }

                            // Free questions, typed "f", keep the header and question box as the
                            // layout defines them and skip the question request; any other type
                            // shows both and fetches the text through load_question.
                            if (jsonObject1.getString("type_question").equals("f")) {
                                status_icon_qutstion = 2;
                            } else {
                                ln_header_info.setVisibility(View.VISIBLE);
                                ln_box_question.setVisibility(View.VISIBLE);
                                load_question();
                            }
                            //----------------------------------------------------------------------------------
                            ar_id = new String[size_arr];
                            ar_debug_id = new String[size_arr];
                            ar_type_msg = new String[size_arr];
                            ar_user_id = new String[size_arr];
                            ar_message = new String[size_arr];
                            ar_date_msg = new String[size_arr];
                            ar_status = new String[size_arr];

                            for (int i = 0; i < size_arr; i++) {
                                JSONObject jsonObject = jsonArray1.getJSONObject(i);
                                ar_id[i] = jsonObject.getString("id");
                                ar_debug_id[i] = jsonObject.getString("debug_id");
                                ar_type_msg[i] = jsonObject.getString("type_msg");
                                ar_user_id[i] = jsonObject.getString("user_id");
                                ar_message[i] = jsonObject.getString("message");
                                ar_date_msg[i] = jsonObject.getString("date_msg");
                                ar_status[i] = jsonObject.getString("status");

                            }
                            //-----------------------------------------------------------------------------------

                            //--------------------------------------------------------------------------------------------
                            CustomListt adapter = new CustomListt(DebuggingComment.this, ar_id, ar_debug_id, ar_type_msg, ar_user_id, ar_message, ar_date_msg, ar_status);
                            list.setAdapter(adapter);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after both the success path and a JSON failure. Volley delivers
                    // responses on the main thread after onCreate has returned, so dialog_load is
                    // already assigned by the time this runs.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Each POST sends the stored username and password together with debug_id as
                    // form fields.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("debug_id", debug_id);

                    return params;
                }
            };
            // The request is queued before the dialog exists; this works because the response
            // callback cannot run until this method has returned.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(DebuggingComment.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // Back cannot dismiss the loading dialog, so this button is the way out; it opens
            // MainActivity while the request may still be pending.
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent_main = new Intent(DebuggingComment.this, MainActivity.class);
                    startActivity(intent_main);
                }
            });
            dialog_load.show();
        }else{
            // With no connection nothing is requested, and the retry dialog is shown instead.
            dialog_connection();
        }
    }

    //------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // type_free_question starts as "q" and changes only when the list response arrives, so the
        // question item is hidden only if the menu is built after a response marked "f".
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_debugging, menu);
        // The menu must contain an item with id btn_question, or the next call would fail on a
        // null item.
        MenuItem btn_question = menu.findItem(R.id.btn_question);
        if (type_free_question.equals("f")) {
            btn_question.setVisible(false);
        }
        return true;
    }

    //-----------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it also opens the Debugging screen.
            // Every case breaks to the super call, whose result is returned.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.btn_question:
                load_question_dialog();
                break;
            case R.id.btn_close:
                // The close item opens the same dialog as the close label; for a closed
                // conversation that dialog shows only its message.
                dialog_close_debugging();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------------------------
    private boolean isNetworkAvailable() {
        // Stores the manager and network info in fields, but re-reads both on every call, so the
        // answer reflects the moment of the call. Null info, as in airplane mode, counts as
        // offline.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    //-----------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font to every inflated view; this
        // must happen here, before any view is created.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public Point getDisplaySize(final Display display) {
        final Point point = new Point();
        // API 13 and later fill the point directly; older versions fall back to the deprecated
        // width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }
    //------------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the player on pause frees it, and setting intialStage back to true makes the
        // next play tap create and prepare a new player rather than start a released one.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            intialStage = true;
        }
    }

    @Override
    protected void onDestroy() {
        // A recorder still running when the activity is destroyed is released here; one already
        // stopped with the stop button is null and skipped.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    //========================================================================
    private void dialog_connection() {
        // The dialog cannot be cancelled, so retry is the only way out. It finishes this instance
        // and starts a new one with the same intent, which keeps the debug_id extra.
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                di.dismiss();
                DebuggingComment.this.finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    //-------------------------------------------------------------------------------------------------
    //---------------close dialog--------------
    public void dialog_close_debugging() {
        // Builds the rating and close dialog anew on each call; it is reached from the close label
        // and from the close menu item.
        di_close_debugging = new Dialog(this);
        di_close_debugging.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_close_debugging.setContentView(R.layout.dialog_close_debugging);
        Button btn_send = (Button) di_close_debugging.findViewById(R.id.btn_send);
        final RatingBar star_rating = (RatingBar) di_close_debugging.findViewById(R.id.ratingBar);
        TextView tv_msg = (TextView) di_close_debugging.findViewById(R.id.tv_msg);
        final LinearLayout ln_loading = (LinearLayout) di_close_debugging.findViewById(R.id.ln_loading);

        //--------------------------
        if (!status_debug.equals("0")) {
            // For a closed conversation the button and star rows are hidden and only the red
            // notice stays, so no close request can be sent.
            LinearLayout ln_btn = (LinearLayout) di_close_debugging.findViewById(R.id.ln_btn);
            LinearLayout ln_star = (LinearLayout) di_close_debugging.findViewById(R.id.ln_star);
            ln_btn.setVisibility(View.GONE);
            ln_star.setVisibility(View.GONE);
            tv_msg.setTextColor(Color.RED);
            tv_msg.setText("این گفتگو پایان یافته است.");
        }
        //------------------------------
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0 means no star was picked, so nothing is sent until the user
                // chooses one; the else branch explains this in a toast.
                final Float ratingvalue = star_rating.getRating();
                if (ratingvalue != 0) {
                    if(isNetworkAvailable()) {
                        // The rating goes out as String.valueOf of the Float, so three stars is
                        // sent as "3.0" and half stars keep their fraction, for example "3.5".
                        request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_comment_close, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    //--------------------------------------------------------------------
                                    jsonObject = new JSONObject(response);
                                    // On success the activity restarts; the reload then reads a
                                    // status other than "0" and shows the closed layout with
                                    // stars.
                                    if (jsonObject.getString("success").equals("true")) {
                                        Toast.makeText(getApplicationContext(), "گفتگو با موفقیت بسته شد.", Toast.LENGTH_LONG).show();
                                        Intent intent = getIntent();
                                        DebuggingComment.this.finish();
                                        startActivity(intent);

                                    } else {
                                        // A refusal shows the server's own message and leaves the
                                        // dialog open for another try.
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Hides the in-dialog spinner after either server answer; a body
                                // that is not JSON is logged and the spinner still hides.
                                ln_loading.setVisibility(View.GONE);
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
                                params.put("debug_id", debug_id);
                                params.put("star", String.valueOf(ratingvalue));
                                return params;
                            }
                        };
                        // The spinner inside the dialog shows the request is pending; it is shown
                        // only after a rating has been chosen and the connection check has passed.
                        ln_loading.setVisibility(View.VISIBLE);
                        requestQueue.add(request);
                    }else{
                        Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نیست.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "امتیاز این گفتگو را انتخاب کرده سپس دکمه بستن را لمس نمایید.", Toast.LENGTH_LONG).show();
                }
            }
        });
        //----------------------------------------------------------
        ImageView img_di_close = (ImageView) di_close_debugging.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_close_debugging.dismiss();
            }
        });
        //----------------------------------------------------------
        di_close_debugging.setCancelable(true);
        di_close_debugging.show();
    }

    //-----------------------------------------------------------------------------------------------------------------


    //-----------------------------------------------------------------------

    public void load_question() {
        // Fetches the question text for this conversation and renders it in the inline WebView;
        // str_question is updated too, so load_question_dialog can show the same text later.
        if(isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_load_question, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            str_question = jsonObject.getString("question");
                            String pish = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: small;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>";
                            String post = "</body></html>";
                            String html_dis = pish + str_question + post;
                            wb_question.loadDataWithBaseURL("", html_dis, "text/html", "UTF-8", "");
                        } else {
                            // A failed lookup shows the server's message, and str_question keeps
                            // its placeholder, which load_question_dialog will then replace.
                            Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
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
                    Map<String, String> param = new HashMap<>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("debug_id", debug_id);
                    return param;

                }
            };
            requestQueue.add(request);
        }else{
            dialog_connection();
        }
    }

    public void load_question_dialog() {
        // Shows the stored question in a full-screen dialog using whatever str_question holds; it
        // makes no request of its own.
        di_load_question = new Dialog(this);
        di_load_question.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_load_question.setContentView(R.layout.dialog_show_question);
        WebView wb_question = (WebView) di_load_question.findViewById(R.id.wb_question);
        //------------------
        LinearLayout lnl_box_load = (LinearLayout) di_load_question.findViewById(R.id.lnl_box_load);
        // The loading box stays hidden because the content is already held locally.
        lnl_box_load.setVisibility(LinearLayout.GONE);
        //-------------------------------------------------
        di_load_question.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        //-------------------------------------------------
        if (str_question.equals("متن سوال")) {
            // Still holding the initial placeholder means no question was loaded, as for free
            // questions, so a fixed notice is shown. The assignment is kept, so later calls skip
            // this branch.
            str_question = "سوال از دسته بندی متفرقه ارسال شده است";
        }
        // Same template as in load_question, so style changes must be made in both places to keep
        // the two views alike.
        String pish = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: small;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head><body>";
        String post = "</body></html>";
        String html_dis = pish + str_question + post;
        wb_question.loadDataWithBaseURL("", html_dis, "text/html", "UTF-8", "");
        //--------------------------------
        ImageView img_di_close = (ImageView) di_load_question.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_load_question.dismiss();
            }
        });
        //--------------------------------
        di_load_question.setCancelable(true);
        di_load_question.show();
    }

    //---------------------------------------------------------------------------------------------------------------
    //----------------send message text -------------------------------
    public void postData_Add_Message() {
        // Trimmed before the check, so a message made only of spaces is rejected with a toast
        // instead of being sent.
        final String message = txt_message.getText().toString().trim();
        if (message.length() > 0) {
            if(isNetworkAvailable()) {
                request = new StringRequest(Request.Method.POST, apiUrl.url_debugging_comment_text, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //--------------------------------------------------------------------
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Success restarts the activity, which reloads the list with the new
                            // message and clears the text box.
                            if (jsonObject.getString("success").equals("true")) {
                                Toast.makeText(getApplicationContext(), "پیام شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();
                                //----------------------------------------------------
                                Intent intent = getIntent();
                                DebuggingComment.this.finish();
                                startActivity(intent);

                            } else {
                                Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                            // Reached for both server answers, but not when the body is not valid
                            // JSON, since the exception skips it.
                            dialog_load.dismiss();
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
                        params.put("debug_id", debug_id);
                        params.put("message", message);
                        return params;
                    }
                };
                // 50000 ms timeout, one retry, multiplier 1: the retry's timeout becomes 50000 +
                // 50000 × 1 = 100000 ms, so a silent server can keep the dialog up for about 150
                // seconds in all.
                request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1f));
                requestQueue.add(request);
                dialog_load = new ProgressDialog(DebuggingComment.this);
                dialog_load.setMessage("لطفا صبر کنید ...");
                dialog_load.setCancelable(false);
                // Cancel dismisses only the dialog; the queued request still runs and, on success,
                // its response still restarts the activity.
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
        } else {
            Toast.makeText(getApplicationContext(), "لطفا متن پیام را وارد کنید", Toast.LENGTH_LONG).show();
        }
    }
    //--------------------------------------------------------------------------------------------------

    //-------upload imgae --------------------------------
    public void uploadImage() {
        // Sends the bitmap last loaded by onActivityResult, so bitmap must be set before this is
        // called.
        if(isNetworkAvailable()) {
            request_send_image = new StringRequest(Request.Method.POST, apiUrl.url_debugging_comment_image, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            Toast.makeText(getApplicationContext(), "پیام شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();

                            //----------------------------------------------------
                            Intent intent2 = getIntent();
                            DebuggingComment.this.finish();
                            startActivity(intent2);
                        } else {
                            Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Dismissed after both server answers and after a JSON failure, since it sits
                    // outside the try.
                    dialog_image_send.dismiss();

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
                    params.put("debug_id", debug_id);
                    // The image is compressed and Base64-encoded here, when Volley builds the body
                    // on its network thread, not when the request is queued.
                    params.put("image_name", image_to_string(bitmap));
                    return params;
                }
            };
            // 1500000 ms gives the first attempt 25 minutes; with one retry and multiplier 1 the
            // second attempt's timeout doubles to 50 minutes.
            request_send_image.setRetryPolicy(new DefaultRetryPolicy(1500000, 1, 1f));
            requestQueue.add(request_send_image);
            dialog_image_send = new ProgressDialog(DebuggingComment.this);
            dialog_image_send.setMessage("در حال آپلود تصویر ...");
            dialog_image_send.setCancelable(false);
            dialog_image_send.setButton(AlertDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_image_send.dismiss();
                }
            });
            dialog_image_send.show();
        }else{
            dialog_connection();
        }
    }

    //----------------------------------------------------------
    private String image_to_string(Bitmap bitmap) {
        // Re-encodes as JPEG at quality 60 whatever the source format was. Base64.DEFAULT breaks
        // lines every 76 characters, so the server receives a string with newlines in it.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        byte[] imagebyte = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(imagebyte, Base64.DEFAULT);
    }

    //---------------choose image and send to server------------------------------
    void selectImage() {
        // Camera and storage must both be granted before the picker opens; a partly granted or
        // denied result does nothing visible.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    showImagePickerOptions();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing the token lets the system permission dialog appear again without a
                // custom rationale screen.
                token.continuePermissionRequest();
            }
        }).check();
    }

    private void showImagePickerOptions() {
        // The options prompt is provided by ImagePickerActivity; each choice launches that
        // activity with a different image_picker_option value.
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
        // Option 0 is the camera choice; the extras below are passed on to ImagePickerActivity.
        intent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        // Only the camera path sends the 1000 by 1000 size limit; gallery picks go without it.
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, REQUEST_IMAGE);
    }

    private void launchGalleryIntent() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        // Option 1 is the gallery choice; its result comes back through the same REQUEST_IMAGE
        // code.
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16);
        // The aspect extras differ from the camera path, 16:9 instead of 1:1, with the lock still
        // off.
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only successful results for REQUEST_IMAGE are used; the chosen image's Uri arrives under
        // the "path" extra.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra("path");
            try {
                // The full bitmap is loaded on the main thread and then uploaded; an IOException
                // is only logged, and nothing is sent.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                uploadImage();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    //---------Start Chronometer----------------------------------------
    public void startChornometer() {
        // A Chronometer shows now minus its base. Paused at 12 seconds, pauseoffset is 12000, so
        // the new base is now - 12000 and the display resumes at 00:12.
        if (!running) {
            cr_timer.setBase(SystemClock.elapsedRealtime() - pauseoffset);
            cr_timer.start();
            running = true;
        }
    }

    //--------------------------------------------------------------------
    //-----------Stop Chronometer ----------------------------------------
    public void pauseChornometer() {
        if (running) {
            cr_timer.stop();
            // Stores how far the count had got so the next startChornometer continues from there.
            pauseoffset = SystemClock.elapsedRealtime() - cr_timer.getBase();
            running = false;
        }
    }

    //--------------------------------------------------------------------
    //------------------Reset Chronometer ----------------------------
    public void resetChornometer() {
        // Zeroes both the display and the stored offset; the start button calls this just before
        // startChornometer, so every recording counts from 00:00.
        cr_timer.setBase(SystemClock.elapsedRealtime());
        pauseoffset = 0;
    }

    //--------------------------------------------------------------------------

    public void voice_record() {
        // Builds a fresh recording dialog on each tap; cr_timer is re-pointed at this dialog's
        // chronometer, so the chronometer helpers act on the latest dialog.
        di_record_voice = new Dialog(this);
        di_record_voice.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_record_voice.setContentView(R.layout.dialog_record_voice);
        Button btn_start = (Button) di_record_voice.findViewById(R.id.btn_start);
        Button btn_stop = (Button) di_record_voice.findViewById(R.id.btn_stop);
        Button btn_send_voice = (Button) di_record_voice.findViewById(R.id.btn_send);
        cr_timer = (Chronometer) di_record_voice.findViewById(R.id.cr_timer);
        //---------------------------------------------------
        btn_send_voice.setEnabled(false);
        btn_stop.setEnabled(false);
        //------------------------------------------------------------------------

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With either permission missing, this tap only asks for them; recording begins on
                // a later tap once both are granted.
                if (!permissionfromdevice())
                    requestpermission();
                else {
                    String path_save = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/";
                    File file = new File(path_save);
                    if (!file.exists()) {
                        // mkdirs creates the whole tmp path on first use, including missing parent
                        // folders.
                        file.mkdirs();
                    }
                    // A new random name per recording: a debug_id of 42 gives "42__", then a UUID,
                    // then "_voice.3gp", so a retake never overwrites an earlier clip in the
                    // folder.
                    file_name_voice = debug_id + "__" + UUID.randomUUID().toString() + "_voice.3gp";
                    path_file = Environment.getExternalStorageDirectory() + "/pergas/files/tmp/" + file_name_voice;
                    // path_file must be set before this call because setupMediaRecorder reads it
                    // as the output file.
                    setupMediaRecorder();
                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                        // The chronometer is reset and started only after recording has begun, so
                        // a failed prepare leaves it untouched.
                        resetChornometer();
                        startChornometer();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed prepare releases the recorder and returns before the buttons
                        // change, so start stays usable for another try.
                        mediaRecorder.release();
                        mediaRecorder = null;
                        Toast.makeText(getApplicationContext(), "خطا ...", Toast.LENGTH_LONG).show();
                        return;
                    }
                    btn_send_voice.setEnabled(false);
                    btn_start.setEnabled(false);
                    btn_stop.setEnabled(true);
                    btn_start.setBackgroundResource(R.drawable.bottom_disable);
                    btn_stop.setBackgroundResource(R.drawable.bottom);
                    btn_send_voice.setBackgroundResource(R.drawable.bottom_disable);
                }
            }
        });

        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop then release finishes the file and frees the recorder; setting the field to
                // null keeps onDestroy from releasing it again.
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                btn_stop.setEnabled(false);
                btn_send_voice.setEnabled(true);
                btn_start.setEnabled(true);
                // Pausing instead of resetting keeps the clip's length on screen while the user
                // decides to send or re-record.
                pauseChornometer();
                btn_start.setBackgroundResource(R.drawable.bottom);
                btn_stop.setBackgroundResource(R.drawable.bottom_disable);
                btn_send_voice.setBackgroundResource(R.drawable.bottom1);
            }
        });

        btn_send_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send is enabled only after a stop, so the file at path_file is complete when it
                // is read here.
                di_record_voice.dismiss();
                //------------------------------------------------------------
                file_voice = new File(path_file);
                // Indeterminate progress dialog that stays until the upload task dismisses it.
                dialog_prgress_voice = ProgressDialog.show(DebuggingComment.this, "", "لطفا صبر کنید...", true);
                new AsyncCallerUploadFileVoice().execute();
                //-------------------------------------------------------------

            }
        });

        di_record_voice.setCancelable(true);
        di_record_voice.show();
    }

    private void setupMediaRecorder() {
        // MediaRecorder needs this order: audio source, then output format, then encoder, then
        // output file, all before prepare is called.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(path_file);
    }

    private void requestpermission() {
        // Asks for storage and microphone together under REQUEST_PERMISSION_CODE.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CODE);
    }

    private boolean permissionfromdevice() {
        int write_external_storage_result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record_audio_result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // True only when both permissions are granted; one missing is enough to send the start tap
        // to requestpermission.
        return write_external_storage_result == PackageManager.PERMISSION_GRANTED && record_audio_result == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity first and then Debugging is started, so back always lands
        // on a new Debugging screen.
        super.onBackPressed();
        startActivity(new Intent(this, Debugging.class));
    }

    //----------------------------------------------------------------------------------------------
    //----------------send voice -------------------------------------------------------------

    private class AsyncCallerUploadFileVoice extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread and posts the credentials, debug_id and the clip as a
            // multipart form with the file under "uploaded_file"; whatever multipart.finish
            // returns becomes the value handed to onPostExecute.
            try {
                String charset = "UTF-8";
                MultipartUtilityAll multipart = new MultipartUtilityAll(apiUrl.url_debugging_comment_voice, charset);
                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");
                multipart.addFormField("username", username);
                multipart.addFormField("password", password);
                multipart.addFormField("debug_id", debug_id);
                multipart.addFilePart("uploaded_file", file_voice);
                return multipart.finish();
            } catch (Exception ex) {
                if(dialog_prgress_voice.isShowing())
                    dialog_prgress_voice.dismiss();
                // Toasts need the main thread, so this one is posted through runOnUiThread. The
                // null returned next makes responseX.equals throw in onPostExecute, whose catch
                // shows a second toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "خطا ...", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        }

        @Override
        protected void onPostExecute(String responseX) {
            super.onPostExecute(responseX);

            try {
                if (dialog_prgress_voice.isShowing())
                    dialog_prgress_voice.dismiss();
                // Only a reply of exactly "true" counts as success; any other text shows the send
                // error toast.
                if (responseX.equals("true")) {
                    // clear the temporary recordings folder
                    File file = new File(Environment.getExternalStorageDirectory() + "/pergas/files/tmp/");
                    // Deletes each entry directly inside the tmp folder, including clips left by
                    // earlier retakes.
                    if (file.exists()) {
                        String[] children = file.list();
                        for (int i = 0; i < children.length; i++) {
                            new File(file, children[i]).delete();
                        }
                    }
                    // The record dialog was already dismissed by the send button, so this dismiss
                    // changes nothing; the restart reloads the list with the new clip.
                    di_record_voice.dismiss();
                    Intent intent1 = getIntent();
                    DebuggingComment.this.finish();
                    startActivity(intent1);

                } else {
                    Toast.makeText(getApplicationContext(), "خطا در ارسال فایل ...", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "خطا", Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


    /**
     * Prepares mediaPlayer off the main thread for the URL passed to execute, then starts it on
     * the main thread; the play buttons run one instance per new link.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
        /**
         * Created when the task object is built on the main thread, because the dialog needs the
         * activity; it covers the time prepare takes.
         */
        private ProgressDialog progress = new ProgressDialog(DebuggingComment.this);

        public Player() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean prepared;
            try {
                // reset clears any earlier source so setDataSource can be called again on the same
                // player.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(params[0]);
                // On completion both flags return to their not-prepared values, so the next tap on
                // any play button prepares again instead of resuming.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        intialStage = true;
                        playPause = false;
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                });
                // prepare blocks while the stream is fetched, which is why this runs in
                // doInBackground.
                mediaPlayer.prepare();
                prepared = true;
            } catch (IllegalArgumentException e) {
                prepared = false;
                e.printStackTrace();
            } catch (SecurityException e) {
                prepared = false;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                prepared = false;
                e.printStackTrace();
            } catch (IOException e) {
                prepared = false;
                e.printStackTrace();
            }
            // Each of the four caught exceptions yields false, which onPostExecute turns into a
            // toast.
            return prepared;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (progress.isShowing()) {
                progress.cancel();
            }
            // Failure resets both flags so the next tap tries a fresh prepare.
            if (!aBoolean) {
                intialStage = true;
                playPause = false;
                Toast.makeText(getApplicationContext(), "خطا", Toast.LENGTH_LONG).show();
                return;
            }
            mediaPlayer.start();
            // From here on, taps on the same row pause and resume instead of preparing again.
            intialStage = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("در حال دریافت صدا ...");
            progress.show();
        }
    }

    //======================================================================
    class CustomListt extends ArrayAdapter<String> {
        /**
         * Per-message values indexed by list position; the row count comes from arr_debug_id,
         * which is handed to the super constructor.
         */
        private String[] arr_id;
        private String[] arr_debug_id;
        private String[] arr_type_msg;
        private String[] arr_user_id;
        private String[] arr_message;
        private String[] arr_date_msg;
        private String[] arr_status;

        private Activity context;

        public CustomListt(Activity context, String[] arr_id, String[] arr_debug_id, String[] arr_type_msg, String[] arr_user_id, String[] arr_message, String[] arr_date_msg, String[] arr_status) {
            super(context, R.layout.list_debugging_main, arr_debug_id);
            this.context = context;
            this.arr_id = arr_debug_id;
            this.arr_debug_id = arr_debug_id;
            this.arr_type_msg = arr_type_msg;
            this.arr_user_id = arr_user_id;
            this.arr_message = arr_message;
            this.arr_date_msg = arr_date_msg;
            this.arr_status = arr_status;
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Each call inflates a fresh row without reusing the recycled view. Messages whose
            // user id matches the logged-in user get the own-message layouts with the cached
            // avatar; all others get the support layouts and a fixed support icon. On each side
            // "text", "image" and "voice" pick the layout, and any other type is shown like text.
            if (arr_user_id[position].equals(user_id)) {
                if (arr_type_msg[position].equals("text")) {
                    //msg : text & user : me
                    view = inflater.inflate(R.layout.my_message_ltr, null, true);
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                    // The avatar file is looked up in the app cache's img folder under the name
                    // read from the user row.
                    File pictureName = new File(context_my.getCacheDir() + "/img/" + DebuggingComment.this.avatar);
                    Picasso.with(DebuggingComment.this).load(pictureName).into(avatar);
                    TextView body = (TextView) view.findViewById(R.id.message_body);
                    // Message text is rendered as HTML, so tags sent by the server take effect
                    // instead of appearing as text.
                    body.setText(Html.fromHtml(arr_message[position]));

                } else if (arr_type_msg[position].equals("image")) {
                    //msg : image & user : me
                    view = inflater.inflate(R.layout.my_message_ltr_image, null, true);
                    //----------------------------------------------------------------------------------
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                    File pictureName = new File(context_my.getCacheDir() + "/img/" + DebuggingComment.this.avatar);
                    Picasso.with(DebuggingComment.this).load(pictureName).into(avatar);
                    //--------------------------------------------------------
                    PhotoView body = (PhotoView) view.findViewById(R.id.message_body);
                    //---------------------------------------------------------------------------
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = getDisplaySize(display);
                    // The resize side is the square root of the screen's pixel area, rounded up: a
                    // 1080 by 1920 display gives the square root of 2073600, which is 1440, so the
                    // image fits inside 1440 by 1440.
                    final double screenSize = Math.sqrt(size.x * size.y);
                    int width = (int) Math.ceil(screenSize);
                    // For image messages the message field holds the image URL; centerInside keeps
                    // the ratio, and a failed load shows the pre_small drawable.
                    Picasso.with(DebuggingComment.this).load(arr_message[position]).resize(width, width).centerInside().error(R.drawable.pre_small).into(body);

                } else if (arr_type_msg[position].equals("voice")) {
                    view = inflater.inflate(R.layout.my_message_ltr_voice, null, true);
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);

                    File pictureName = new File(context_my.getCacheDir() + "/img/" + DebuggingComment.this.avatar);
                    Picasso.with(DebuggingComment.this).load(pictureName).into(avatar);
                    final Button btn_play = (Button) view.findViewById(R.id.btn_play);

                    btn_play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One MediaPlayer serves all rows and is created on first use. With
                            // playPause false, a tap prepares through Player when nothing is
                            // prepared or this row's link differs from voice_link, and otherwise
                            // resumes. With playPause true, a tap pauses. Example: A plays, a tap
                            // on B pauses A, and the next tap on B prepares B.
                            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            if (!playPause) {
                                if (intialStage || !voice_link.equals(arr_message[position])) {
                                    voice_link = arr_message[position];
                                    new Player().execute(arr_message[position]);
                                } else {
                                    if (!mediaPlayer.isPlaying()) {
                                        mediaPlayer.start();
                                    }
                                }
                                // Set as soon as the tap is handled, before Player finishes
                                // preparing, so a second quick tap takes the pause branch.
                                playPause = true;
                            } else {
                                Toast.makeText(getApplicationContext(), "در حال دریافت صدا ...", Toast.LENGTH_LONG).show();
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                }
                                playPause = false;
                            }
                        }
                    });

                } else {
                    view = inflater.inflate(R.layout.my_message_ltr, null, true);
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                    File pictureName = new File(context_my.getCacheDir() + "/img/" + DebuggingComment.this.avatar);
                    Picasso.with(DebuggingComment.this).load(pictureName).into(avatar);
                    TextView body = (TextView) view.findViewById(R.id.message_body);
                    body.setText(Html.fromHtml(arr_message[position]));
                }
            } else {
                //--------------------------------------------------------------------------------------------------------
                if (arr_type_msg[position].equals("text")) {
                    //msg : text & user : support
                    view = inflater.inflate(R.layout.their_message, null, true);
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                    avatar.setImageResource(R.drawable.us_support);
                    TextView body = (TextView) view.findViewById(R.id.message_body);
                    body.setText(Html.fromHtml(arr_message[position]));

                } else if (arr_type_msg[position].equals("image")) {
                    //msg : image & user : support
                    view = inflater.inflate(R.layout.their_message_image, null, true);
                    //-------------------------------------------------------------------
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                    avatar.setImageResource(R.drawable.us_support);
                    //----------------------------------------------------------------
                    PhotoView body = (PhotoView) view.findViewById(R.id.message_body);
                    // Same URL loaded twice into one view; Picasso lets the later resized request
                    // take the view over from this one.
                    Picasso.with(DebuggingComment.this).load(arr_message[position]).into(body);
                    //-------------------------------------------
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = getDisplaySize(display);
                    // Same square sizing as the own-image branch, for example 1440 by 1440 on a
                    // 1080 by 1920 display.
                    final double screenSize = Math.sqrt(size.x * size.y);
                    int width = (int) Math.ceil(screenSize);
                    Picasso.with(DebuggingComment.this).load(arr_message[position]).resize(width, width).centerInside().error(R.drawable.pre_small).into(body);


                } else if (arr_type_msg[position].equals("voice")) {
                    view = inflater.inflate(R.layout.their_message_voice, null, true);
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                    avatar.setImageResource(R.drawable.us_support);
                    final Button btn_play = (Button) view.findViewById(R.id.btn_play);

                    // Same shared-player toggle as the own voice rows, sharing voice_link,
                    // intialStage and playPause with them.
                    btn_play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            if (!playPause) {
                                // A row whose link matches voice_link resumes the prepared player;
                                // any other link replaces the current source.
                                if (intialStage || !voice_link.equals(arr_message[position])) {
                                    voice_link = arr_message[position];
                                    new Player().execute(arr_message[position]);
                                } else {
                                    if (!mediaPlayer.isPlaying()) {
                                        mediaPlayer.start();
                                    }
                                }
                                playPause = true;
                            } else {
                                Toast.makeText(getApplicationContext(), "در حال دریافت صدا ...", Toast.LENGTH_LONG).show();
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                }
                                playPause = false;
                            }
                        }
                    });

                } else {
                    view = inflater.inflate(R.layout.their_message, null, true);
                    ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
                    avatar.setImageResource(R.drawable.us_support);
                    TextView body = (TextView) view.findViewById(R.id.message_body);
                    body.setText(Html.fromHtml(arr_message[position]));
                }
            }
            // Every row layout must contain a view with id name; it shows the message date rather
            // than a name.
            TextView time = (TextView) view.findViewById(R.id.name);
            time.setText(arr_date_msg[position]);
            return view;
        }
    }
}
