/*
 * Shows the signed-in user's support tickets, opens a ticket's message thread, and sends new
 * tickets, replies and close requests to the server. onCreate reads the stored username and
 * password through DbHelper and posts them with Volley to fetch the ticket list into CustomListt.
 * Tapping a row passes that row's id from the static number array to dialog_comment, which loads
 * the thread into CustomListComment. New tickets and replies are staged in fields and sent by the
 * two AsyncTask classes as multipart forms, together with whatever attachment is held in bitmap or
 * file_video; the image arrives through ImagePickerActivity and the video through the system
 * chooser, both in onActivityResult. Each successful write finishes the activity and restarts it
 * with its own intent, so the list is reloaded from scratch.
 */
package com.zalbedor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.android.volley.RetryPolicy;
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
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that holds the ticket list and the dialogs built on top of it. Volley callbacks and the
 * AsyncTask pre and post steps run on the main thread, which is why fields such as dialog_load can
 * be assigned after a request is queued.
 */
public class Ticket extends AppCompatActivity {
    ListView list_ticket, list_ticket_comment;
    /**
     * Source of the login row, which is read once in onCreate.
     */
    DbHelper mydb;
    /**
     * Progress dialog shared by the list load, the Volley add-ticket post and the close post. Each
     * of these replaces it with a new instance, and its response handler dismisses whichever
     * instance is current.
     */
    private ProgressDialog dialog_load;

    Dialog di;
    /**
     * di_add_ticket is built once in onCreate and reused, so text typed into it survives closing
     * and reopening. di_ticket_comment is rebuilt on every dialog_comment call.
     */
    private Dialog di_add_ticket, di_ticket_comment;

    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;

    private RequestQueue requestQueue;
    /**
     * Holds the most recently built Volley request; each request method overwrites it before
     * queueing.
     */
    private StringRequest request;

    /**
     * Parallel arrays filled from the ticket-list response, where index i describes the ticket
     * shown at list position i. They are static, so every instance of this activity shares them.
     */
    private static String[] number;
    private static String[] title;
    private static String[] date_modify;
    /**
     * Parallel arrays for the open thread's messages, rebuilt by each dialog_comment response.
     */
    private static String[] msg;
    private static String[] date_msg;
    private static String[] sender;
    private static String[] status;
    private static String[] count_unread;

    private JSONObject jsonObject;
    private JSONArray jsonArray1, jsonArray2;

    /**
     * Staging fields written by the click handlers and read by the AsyncTask doInBackground
     * methods, which take no arguments.
     */
    private String username, password, title_ticket_add, priority_ticket_add, type_ticket_add, message_ticket_add, type_ticket_tid, message_ticket_cmt;
    /**
     * Optional recipient passed in through the sp_id and sp_name extras. When it is null,
     * AsyncCallerUploadFileVideo sends no sp_id form field.
     */
    private String sp_id = null;
    private String sp_name = null;

    ArrayAdapter<String> adapter;
    ArrayList<String> items;
    /**
     * Request code used by checkPermission. onRequestPermissionsResult calls selectImage when a
     * request with this code comes back granted.
     */
    final int ReadExternalRequestCode = 200;
    final int REQUEST_PERMISSION_CODE = 1000;
    public Handler mHandler;

    public boolean continue_or_stop;

    /**
     * Request code for the video chooser started by select_video_gallery.
     */
    private final static int SELECT_VIDEO = 3;
    /**
     * Chosen video. onActivityResult sets it and clears it whenever an image is chosen, and the
     * delete button clears it too, so these paths never leave both it and bitmap set.
     */
    public File file_video = null;
    Uri uri;

    private final static  int PICKFILE_RESULT_CODE = 1;


    private Button btn_select_image, btn_delete_image, btn_select_video, btn_delete_video;
    /**
     * Chosen image as a decoded bitmap, sent base64-encoded as the image_name form field.
     */
    private Bitmap bitmap = null;
    /**
     * Request code for ImagePickerActivity, used by both the camera launch and the gallery launch.
     */
    public static final int REQUEST_IMAGE = 100;

    /**
     * File name of the user's avatar. CustomListComment looks it up under the cache directory's
     * img folder.
     */
    private String avatar;
    /**
     * Application context kept statically so the adapter can reach the cache directory.
     */
    private static Context context_my;

    ApiUrl apiUrl = new ApiUrl();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_ticket_main);
        // Forces a right-to-left layout on the whole window, whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar actionBar = getSupportActionBar();
        list_ticket = (ListView) findViewById(R.id.list);
        // The action bar title is a TextView using a font loaded from assets, set as the custom
        // view.
        Typeface myTypeface = Typeface.createFromAsset(Ticket.this.getAssets(), "fonts/IRANSansWeb.ttf");
        TextView abTitle = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp1 =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        abTitle.setLayoutParams(lp1);
        abTitle.setText("لیست تیکت ها");
        abTitle.setTextSize(21);
        abTitle.setTextColor(Color.WHITE);
        abTitle.setTypeface(myTypeface);
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so only abTitle shows.
        // The up arrow is turned back on two lines below.
        actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(abTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //Volley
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
            requestQueue = Volley.newRequestQueue(Ticket.this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(Ticket.this);
        }

        // The add-ticket dialog and its four attachment buttons are created once here.
        // onActivityResult toggles these buttons' visibility even when the pick was started from
        // the thread dialog.
        di_add_ticket = new Dialog(this);
        di_add_ticket.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_add_ticket.setContentView(R.layout.dialog_add_ticket);

        btn_select_image = (Button) di_add_ticket.findViewById(R.id.btn_select_image);
        btn_delete_image = (Button) di_add_ticket.findViewById(R.id.btn_delete_image);
        btn_select_video = (Button) di_add_ticket.findViewById(R.id.btn_select_video);
        btn_delete_video = (Button) di_add_ticket.findViewById(R.id.btn_delete_video);
        context_my = getApplicationContext();

        // The tapped position indexes number because CustomListt is built from the same arrays in
        // the same order. No row exists before the adapter is set, so number is filled by the time
        // a tap arrives.
        list_ticket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Ticket.this.dialog_comment(number[position]);
            }
        });

        //get username,password
        mydb = new DbHelper(Ticket.this);
        // Reads columns 1, 2 and 8 of the row that query_user returns. The cursor is closed right
        // away, so these values live on only in the fields and are resent with every request.
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);//password_login
        avatar = cursor.getString(8);//avatar
        cursor.close();

        // Without a network nothing is requested and the blocking connection dialog is shown
        // instead. Its retry button restarts the activity, so this check runs again.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_tickets, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    try {
                        // The server answers with a response_ticket array. An id of "false" in its
                        // first entry means there are no tickets; otherwise each entry is one
                        // ticket. An empty array or a missing key throws JSONException, which is
                        // only printed.
                        jsonObject = new JSONObject(s);
                        jsonArray1 = jsonObject.getJSONArray("response_ticket");
                        JSONObject json_sub_credit_infinity = jsonArray1.getJSONObject(0);
                        String product_id1 = json_sub_credit_infinity.getString("id");

                        if (!product_id1.equals("false")) {
                            // Arrays are sized to the entry count. For example, three entries give
                            // arrays of length 3, with index 0 holding the first ticket's id,
                            // title, date, status and unread count.
                            int j = jsonArray1.length();
                            number = new String[j];
                            title = new String[j];
                            date_modify = new String[j];
                            status = new String[j];
                            count_unread = new String[j];

                            for (int i = 0; i < j; i++) {
                                JSONObject json2 = jsonArray1.getJSONObject(i);
                                number[i] = json2.getString("id");
                                title[i] = json2.getString("title");
                                date_modify[i] = json2.getString("date_modify");
                                status[i] = json2.getString("status");
                                count_unread[i] = json2.getString("count_unread");
                            }

                            // The local adapter variable shadows the adapter field, which stays
                            // untouched.
                            CustomListt adapter = new CustomListt(Ticket.this, number, title, date_modify, status, count_unread);
                            list_ticket.setAdapter(adapter);

                        } else {
                            Toast.makeText(getApplicationContext(), "موردی پیدا نشد", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Placed after the try, so the loading dialog closes whether or not the body
                    // parsed.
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
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("username", username);
                    param.put("password", password);

                    return param;
                }
            };

            requestQueue.add(request);

            // The dialog is created after the request is queued. Volley delivers responses on the
            // main thread, which stays busy in onCreate until this method returns, so dialog_load
            // is assigned before either listener can run.
            dialog_load = new ProgressDialog(Ticket.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The negative button starts MainActivity without finishing this activity, and the
            // queued request keeps running.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();

            // Launch extras work as follows: ticket_id opens that ticket's thread at once, and
            // sp_id with sp_name preselects a recipient and opens the new-ticket dialog; both can
            // apply in one launch. The reload after a successful send reuses getIntent(), so these
            // extras act again on every reload.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if(extras.getString("ticket_id") != null){
                    dialog_comment(extras.getString("ticket_id"));
                }
                if(extras.getString("sp_id") != null){
                    sp_id = extras.getString("sp_id");
                    sp_name = extras.getString("sp_name");

                    dialog_add_ticket();
                }
            }

        } else {
            dialog_connection();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add button is an action view, so its click listener is set on that view directly.
        // Clicks on a custom action view do not reach onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_ticket, menu);
        MenuItem item = menu.findItem(R.id.btn_add_ticket);

        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_add_ticket();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up starts a MainActivity intent instead of calling finish.
            case android.R.id.home:
                startActivity(new Intent(getApplicationContext() ,MainActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isNetworkAvailable() {

        // Returns true only when an active network exists and reports itself connected. No server
        // call is made, so this passes even when the server cannot be reached.
        connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views inflated in this activity get its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds a fresh thread dialog for ticket tid, requests its messages, and wires the reply,
     * image, video and close buttons. The dialog is shown at once, and the loading box stays
     * visible until the response arrives.
     */
    private void dialog_comment(final String tid) {
        di_ticket_comment = new Dialog(Ticket.this);
        di_ticket_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_ticket_comment.setContentView(R.layout.dialog_ticket_list_main);
        list_ticket_comment = (ListView) di_ticket_comment.findViewById(R.id.list_cm);
        final Button btn_close_ticket = (Button) di_ticket_comment.findViewById(R.id.btn_close_ticket);

        final LinearLayout lnl_box_load = (LinearLayout) di_ticket_comment.findViewById(R.id.lnl_box_load);

        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_ticket_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // The response holds response_ticket_details (the messages, or one entry
                        // with id "false") and response_ticket_status. The close button appears
                        // only when status_ticket is "1".
                        jsonArray2 = jsonObject.getJSONArray("response_ticket_details");
                        int k = jsonArray2.length();
                        JSONObject json_sub = jsonArray2.getJSONObject(0);
                        String product_id = json_sub.getString("id");

                        if (!product_id.equals("false")) {
                            JSONArray jsonArray3 = jsonObject.getJSONArray("response_ticket_status");
                            JSONObject json_status = jsonArray3.getJSONObject(0);
                            String status_ticket = json_status.getString("status_ticket");
                            if (status_ticket.equals("1")) {
                                btn_close_ticket.setVisibility(View.VISIBLE);
                            }

                            // Messages keep the server's order. In CustomListComment, the sender
                            // value decides which side each message is drawn on.
                            msg = new String[k];
                            date_msg = new String[k];
                            sender = new String[k];

                            for (int i = 0; i < k; i++) {
                                JSONObject json3 = jsonArray2.getJSONObject(i);
                                msg[i] = json3.getString("message");
                                date_msg[i] = json3.getString("date_msg");
                                sender[i] = json3.getString("sender");
                            }
                            CustomListComment adapter = new CustomListComment(Ticket.this, msg, date_msg, sender);
                            list_ticket_comment.setAdapter(adapter);

                        } else {
                            Toast.makeText(getApplicationContext(), "موردی پیدا نشد", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Zeroing the height hides the loading box on the success path, and this also
                    // runs after a JSON error. The error listener hides the box with GONE instead.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lnl_box_load.getLayoutParams();
                    params.height = 0;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    lnl_box_load.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Same credentials as the list request, plus the ticket id.
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("tid", tid);

                    return param;
                }
            };

            requestQueue.add(request);
        } else {
            dialog_connection();
        }


        // These buttons are wired, and the dialog is shown, even when the network check above
        // failed and the connection dialog was opened.
        ImageButton btn_send_video = (ImageButton) di_ticket_comment.findViewById(R.id.btn_send_video);

        ImageView img_di_close = (ImageView) di_ticket_comment.findViewById(R.id.img_di_close);
        ImageButton btn_send_comment = (ImageButton) di_ticket_comment.findViewById(R.id.btn_send_comment);
        ImageButton btn_send_image = (ImageButton) di_ticket_comment.findViewById(R.id.btn_send_image);


        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_ticket_comment.cancel();
            }
        });

        // tid is already final, so finalTid and tid hold the same value.
        final String finalTid = tid;
        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText txt_comment_ticket = (EditText) di_ticket_comment.findViewById(R.id.txt_comment_ticket);

                // The text is trimmed first, so surrounding spaces and newlines do not count
                // toward the length check.
                String comment = txt_comment_ticket.getText().toString().trim();

                if (isNetworkAvailable()) {
                    // At least two characters are required after trimming: "a" is rejected with a
                    // toast, while "ok" is sent.
                    if (comment.length() > 1 && comment.length() > 1) {

                        // Newlines become <br /> so the text shows its line breaks when rendered
                        // through setHtml. For example, "hi\nthere" is sent as "hi<br />there".
                        comment = comment.toString().replaceAll("\\n", "<br />");

                        // Handed over through fields because the AsyncTask takes no arguments. The
                        // task also sends whatever bitmap or file_video is held at that moment,
                        // including one picked from the new-ticket dialog.
                        message_ticket_cmt = comment;
                        type_ticket_tid = finalTid;

                        new AsyncCallerUploadFileVideoComment().execute();

                    } else {
                        Toast.makeText(getApplicationContext(), "لطفا متن را وارد نمایید.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_send_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On API 23 and up the picker opens only if read-storage permission is already
                    // held. Otherwise checkPermission asks for it, and selectImage runs later from
                    // onRequestPermissionsResult if it is granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkPermission(Ticket.this)) {
                            selectImage();
                        }
                    } else {
                        selectImage();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_send_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_video_gallery();

            }
        });

        // Asks for confirmation first; only the positive button sends the close request for this
        // tid.
        btn_close_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Ticket.this);
                    alertDialogBuilder.setMessage("آیا گفتگوی خود را خاتمه می دهید؟");
                    alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            postData_Closer_Ticket(tid);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });
        di_ticket_comment.setCancelable(true);
        di_ticket_comment.show();

    }

    /**
     * Reuses the dialog built in onCreate and re-registers each listener on every call, where
     * setOnClickListener replaces the previous listener. Text and spinner choices left from an
     * earlier opening remain.
     */
    private void dialog_add_ticket() {

        ImageView img_di_close = (ImageView) di_add_ticket.findViewById(R.id.img_di_close);
        Button btn_send_ticket = (Button) di_add_ticket.findViewById(R.id.btn_send_ticket);
        LinearLayout ln_sp = di_add_ticket.findViewById(R.id.ln_sp);
        TextView tv_sp = di_add_ticket.findViewById(R.id.tv_sp);
        ImageView img_remove_sp = di_add_ticket.findViewById(R.id.img_remove_sp);

        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_add_ticket.dismiss();
            }
        });

        // The recipient row is made visible only while sp_id, taken from the launch extras, is
        // set.
        if(sp_id != null){
            ln_sp.setVisibility(View.VISIBLE);
            tv_sp.setText("ارسال تیکت به: "+sp_name);
        }

        img_remove_sp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sp_id makes AsyncCallerUploadFileVideo leave out the sp_id field.
                sp_id = null;
                sp_name = null;
                ln_sp.setVisibility(View.GONE);
            }
        });

        btn_send_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner positions index into parallel value arrays from resources. The chosen
                // string is parsed to an int and back, so an entry "02" would be sent as "2", and
                // a non-numeric entry throws NumberFormatException inside this handler.
                Spinner spinner_priority = (Spinner) di_add_ticket.findViewById(R.id.sp_priority_ticket);
                int pp_selected = spinner_priority.getSelectedItemPosition();

                String[] pp_list = getResources().getStringArray(R.array.priority_ticket_value);
                int pp_value = Integer.valueOf(pp_list[pp_selected]);

                String p_value = Integer.toString(pp_value);

                Spinner spinner_type = (Spinner) di_add_ticket.findViewById(R.id.sp_type_ticket);
                int type_selected = spinner_type.getSelectedItemPosition();

                String[] type_list = getResources().getStringArray(R.array.type_ticket_value);
                int type_value = Integer.valueOf(type_list[type_selected]);

                String t_value = Integer.toString(type_value);

                EditText txt_title_ticket = (EditText) di_add_ticket.findViewById(R.id.txt_title_ticket);
                EditText txt_comment_ticket = (EditText) di_add_ticket.findViewById(R.id.txt_comment_ticket);

                String title_ticket = txt_title_ticket.getText().toString().trim();
                String comment_ticket = txt_comment_ticket.getText().toString().trim();

                // Newlines are converted before the length check, so a message "a\nb" counts as 8
                // characters.
                comment_ticket = comment_ticket.toString().replaceAll("\\n", "<br />");

                if (isNetworkAvailable()) {
                    // Title and message each need at least two characters after trimming.
                    if (title_ticket.length() > 1 && comment_ticket.length() > 1) {

                        title_ticket_add = title_ticket;
                        priority_ticket_add = p_value;
                        type_ticket_add = t_value;
                        message_ticket_add = comment_ticket;

                        // The upload runs on a background thread. On success, onPostExecute
                        // dismisses this dialog and reloads the activity.
                        new AsyncCallerUploadFileVideo().execute();

                    } else {
                        Toast.makeText(getApplicationContext(), "لطفا عنوان و متن را وارد نمایید.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Unlike the image button in the thread dialog, this one skips checkPermission and goes
        // straight to the Dexter request in selectImage.
        btn_select_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Dropping the image brings back the video button.
        btn_delete_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    bitmap = null;
                    btn_delete_image.setVisibility(View.GONE);
                    btn_select_video.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Dropping the video brings back the image button.
        btn_delete_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    file_video = null;
                    btn_delete_video.setVisibility(View.GONE);
                    btn_select_image.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btn_select_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_video_gallery();
            }
        });

        di_add_ticket.setCancelable(true);
        di_add_ticket.show();
    }


    /**
     * Volley form of ticket creation. It sends the image as a base64 field but sends no video, so
     * it carries the same fields as AsyncCallerUploadFileVideo apart from the file part.
     */
    public void postData_Add_Ticket(final Bitmap bitmap, final String title_ticket, final String priority_ticket, final String type_ticket, final String message_ticket) {
        request = new StringRequest(Request.Method.POST, apiUrl.url_ticket_add, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String success = jsonObject.getString("success");
                    if (success.equals("true")) {
                        di_add_ticket.dismiss();
                        Toast.makeText(getApplicationContext(), "پیام شما با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    } else {
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), "" + message, Toast.LENGTH_LONG).show();
                    }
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

                Map<String, String> param = new HashMap<String, String>();
                param.put("username", username);
                param.put("password", password);
                param.put("title", title_ticket);
                param.put("cmt", message_ticket);
                param.put("priority", priority_ticket);
                param.put("type", type_ticket);
                param.put("sp_id", sp_id);
                // Encoding runs inside getParams, on the thread where Volley builds the body.
                if (bitmap != null) {
                    String image_name = image_to_string(bitmap);
                    param.put("image_name", image_name);
                }
                return param;
            }
        };
        // 900000 ms is a 15-minute timeout per attempt, used with Volley's default retry count and
        // backoff multiplier.
        int socketTimeout = 900000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        requestQueue.add(request);

        // As in onCreate, the dialog is assigned after queueing. Its cancel button only hides the
        // dialog, and the request keeps running.
        dialog_load = new ProgressDialog(Ticket.this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }

    /**
     * Lets the user pick any video through the system chooser; the result comes back to
     * onActivityResult under SELECT_VIDEO.
     */
    public void select_video_gallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select a Video "), SELECT_VIDEO);
    }


    /**
     * Sends the close request for tid. On success it dismisses the thread dialog, shows the
     * server's message and reloads the activity. On failure it only shows the message. dialog_load
     * is dismissed in both cases unless the body does not parse.
     */
    public void postData_Closer_Ticket(final String tid) {
        request = new StringRequest(Request.Method.POST, apiUrl.url_ticket_close, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String success = jsonObject.getString("success");
                    if (success.equals("true")) {
                        di_ticket_comment.dismiss();
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    } else {
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), "" + message, Toast.LENGTH_LONG).show();
                    }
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

                Map<String, String> param = new HashMap<String, String>();
                param.put("username", username);
                param.put("password", password);
                param.put("tid", tid);

                return param;
            }
        };
        requestQueue.add(request);

        dialog_load = new ProgressDialog(Ticket.this);
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog_load.dismiss();
            }
        });
        dialog_load.show();
    }

    /**
     * The dialog cannot be cancelled, so retry is the only way out. Retry restarts this activity
     * with the same intent, and onCreate checks the network again.
     */
    private void dialog_connection() {
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btnReTry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        //retry connection wifi
        btnReTry.setOnClickListener(new View.OnClickListener() {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, since each request here asks for a single
        // permission. A grant for ReadExternalRequestCode continues into selectImage;
        // REQUEST_PERMISSION_CODE only reports the outcome.
        switch (requestCode) {
            case ReadExternalRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                } else {
                    Toast.makeText(getApplicationContext(), "دسترسی داده نشد!", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getApplicationContext(), "دسترسی داده شد.", Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(getApplicationContext(), "دسترسی داده نشد.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns true when no runtime request is needed, either below API 23 or because the
     * permission is already granted. Otherwise it starts the request, directly or after a
     * rationale dialog, and returns false so the caller stops there. context must be an Activity,
     * because it is cast for the request calls.
     */
    public boolean checkPermission(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                }
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * Compresses to JPEG at quality 60, then encodes with Base64.DEFAULT, whose output contains
     * line breaks. The string is sent as a plain text form field.
     */
    private String image_to_string(Bitmap bitmap) {
        ByteArrayOutputStream byte_array_output_stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byte_array_output_stream);
        byte[] byte_array_image_holder = byte_array_output_stream.toByteArray();
        String encoded_string = Base64.encodeToString(byte_array_image_holder, Base64.DEFAULT);

        return encoded_string;
    }

    /**
     * Dexter asks for camera and write-storage permission together. The picker options open only
     * when both are granted, and any denial ends here without a message.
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
                        // Continues the system permission request without showing any explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * ImagePickerActivity shows a camera or gallery choice and calls back into one of the two
     * launchers below.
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
     * Camera mode, option 0: a 1:1 starting ratio that is not locked, with the bitmap capped at
     * 1000 by 1000. The result returns under REQUEST_IMAGE.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(Ticket.this, ImagePickerActivity.class);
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
     * Gallery mode, option 1: a 16:9 starting ratio with no size cap, also returning under
     * REQUEST_IMAGE.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(Ticket.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16); //Aspect Ratio for Image size in Gallery
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The picker returns the image Uri in the "path" extra. Decoding it replaces bitmap and
        // clears any chosen video. An IOException leaves the previous selection and buttons
        // unchanged.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra("path");
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                btn_delete_image.setVisibility(View.VISIBLE);
                btn_select_video.setVisibility(View.GONE);
                btn_delete_video.setVisibility(View.GONE);
                file_video = null;
                Toast.makeText(getApplicationContext(), "تصویر انتخاب شد...", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (requestCode == SELECT_VIDEO && resultCode == Activity.RESULT_OK) {
            // FilePath.getPath turns the content Uri into a file path. If it returns null,
            // file_video keeps its previous value and a toast asks for a video.
            Uri url_video = data.getData();

            if (url_video != null) {

                String pathh = FilePath.getPath(this, url_video);

                if (pathh != null) {
                    file_video = new File(pathh);
                    Toast.makeText(getApplicationContext(), "فایل ویدئو انتخاب شد", Toast.LENGTH_LONG).show();
                    btn_delete_video.setVisibility(View.VISIBLE);
                    btn_select_image.setVisibility(View.GONE);
                    btn_delete_image.setVisibility(View.GONE);
                    bitmap = null;
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا فایل ویدئو انتخاب کنید", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "لطفا فایل ویدئو را انتخاب کنید", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Posts a reply to the ticket held in type_ticket_tid as a multipart form through
     * MultipartUtilityAll. The image goes as a base64 text field and the video as a file part.
     */
    private class AsyncCallerUploadFileVideoComment extends AsyncTask<Void, Void, String> {

        public AsyncCallerUploadFileVideoComment() {
        }

        /**
         * Created when the task object is constructed, which happens on the main thread inside the
         * click handler.
         */
        ProgressDialog pdLoading = new ProgressDialog(Ticket.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //this method will be running on UI thread
            pdLoading.setMessage("در حال ثبت ...");
            pdLoading.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Fields are added in this order: credentials, message, ticket id, then the
                // optional image and video. Each attachment is added only when its field is
                // non-null.
                MultipartUtilityAll multipart = new MultipartUtilityAll(apiUrl.url_ticket_add_comment, "UTF-8");
                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");

                multipart.addFormField("username", username);
                multipart.addFormField("password", password);
                multipart.addFormField("cmt", message_ticket_cmt);

                multipart.addFormField("tid", type_ticket_tid);
                if (bitmap != null) {
                    String image_name = image_to_string(bitmap);
                    multipart.addFormField("image_name", image_name);
                }

                if (file_video != null) {
                    multipart.addFilePart("file", file_video);//file
                }

                //get respose
                String response = multipart.finish();
                // The body returned by finish is logged and passed to onPostExecute. Any exception
                // during the upload is logged, and the method returns null.
                System.out.println("SELECT_VIDEO Respne : " + response);
                return response;
            } catch (Exception exception) {
                System.out.println("SELECT_VIDEO Path : " + exception);
            }
            return null;
        }

        /**
         * result is the server's answer, or null when the upload failed (the exception is only
         * printed). Only an answer with success "true" closes the dialog and reloads.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //this method will be running on UI thread
            pdLoading.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.getString("success").equals("true")) {
                    Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    return;
                }
                di_ticket_comment.dismiss();
                Toast.makeText(getApplicationContext(), "تیکت با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();

                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
            System.out.println("SELECT_VIDEO result : " + result);
        }
    }


    /**
     * Creates a ticket using the same multipart approach, adding title, priority, type and the
     * optional sp_id.
     */
    private class AsyncCallerUploadFileVideo extends AsyncTask<Void, Void, String> {

        public AsyncCallerUploadFileVideo() {
        }

        ProgressDialog pdLoading = new ProgressDialog(Ticket.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //this method will be running on UI thread
            pdLoading.setMessage("در حال ثبت ...");
            pdLoading.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                MultipartUtilityAll multipart = new MultipartUtilityAll(apiUrl.url_ticket_add, "UTF-8");
                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");

                multipart.addFormField("username", username);
                multipart.addFormField("password", password);
                multipart.addFormField("title", title_ticket_add);
                multipart.addFormField("cmt", message_ticket_add);

                multipart.addFormField("priority", priority_ticket_add);
                multipart.addFormField("type", type_ticket_add);
                // sp_id is sent only while a recipient is set, either from the launch extras or
                // not yet removed in the dialog.
                if(sp_id != null){
                    multipart.addFormField("sp_id", sp_id);
                }
                if(bitmap != null){
                    String image_name = image_to_string(bitmap);
                    multipart.addFormField("image_name", image_name);
                }

                if (file_video != null) {
                    multipart.addFilePart("file", file_video);//file
                }

                //get respose
                String response = multipart.finish();
                System.out.println("SELECT_VIDEO Respne : " + response);
                return response;
            } catch (Exception exception) {
                System.out.println("SELECT_VIDEO Path : " + exception);
            }
            return null;
        }

        /**
         * Same handling as the reply task, except that on success it dismisses the new-ticket
         * dialog. A null result from a failed upload fails inside new JSONObject and ends in the
         * catch with the connection-error toast.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //this method will be running on UI thread
            pdLoading.dismiss();
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.getString("success").equals("true")) {
                    Toast.makeText(getApplicationContext(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    return;
                }
                di_add_ticket.dismiss();
                Toast.makeText(getApplicationContext(), "تیکت با موفقیت ثبت شد.", Toast.LENGTH_LONG).show();

                Intent intent = getIntent();
                finish();
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
            System.out.println("SELECT_VIDEO result : " + result);
        }
    }

    /**
     * Adapter for the thread. The item count comes from arr_sender, and each row is inflated anew
     * without reusing the passed-in view.
     */
    class CustomListComment extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_msg;
        private String[] arr_date_msg;
        private String[] arr_sender;

        public CustomListComment(Activity context, String[] arr_msg, String[] arr_date_msg, String[] arr_sender) {
            super(context, R.layout.dialog_ticket_list_main, arr_sender);
            this.context = context;
            this.arr_msg = arr_msg;
            this.arr_date_msg = arr_date_msg;
            this.arr_sender = arr_sender;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listView = null;

            // Sender "u" marks the user's own message, drawn with the right-side layout and the
            // avatar file from the cache directory. Any other value is drawn as support, with a
            // fixed drawable.
            if (arr_sender[position].equals("u")) {
                listView = inflater.inflate(R.layout.ticket_message_r, null, true);
                ImageView profile = (ImageView) listView.findViewById(R.id.avatar);
                File avatar_file = new File(context_my.getCacheDir() + "/img/" + avatar);
                Picasso.with(Ticket.this).load(avatar_file).into(profile);
                HtmlTextView tv_properties_msg = (HtmlTextView) listView.findViewById(R.id.message_body);
                // The message is rendered as HTML, so the <br /> tags inserted when sending show
                // as line breaks again.
                tv_properties_msg.setHtml(arr_msg[position], new HtmlResImageGetter(tv_properties_msg));
            } else {
                listView = inflater.inflate(R.layout.ticket_message_l, null, true);

                ImageView profile = (ImageView) listView.findViewById(R.id.avatar);
                profile.setImageResource(R.drawable.us_support);

                HtmlTextView tv_properties_msg = (HtmlTextView) listView.findViewById(R.id.message_body);
                tv_properties_msg.setHtml(arr_msg[position], new HtmlResImageGetter(tv_properties_msg));
            }

            // The view with id name shows the message's date.
            TextView tv_properties_date = (TextView) listView.findViewById(R.id.name);
            tv_properties_date.setText(arr_date_msg[position]);

            return listView;
        }
    }

    /**
     * Adapter for the ticket list. The item count comes from ar_number, and a new row is inflated
     * on each call.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        private String[] ar_number;
        private String[] ar_title;
        private String[] ar_date_modify;
        private String[] ar_status;
        private String[] ar_check_read;

        public CustomListt(Activity context, String[] ar_number, String[] ar_title, String[] ar_date_modify, String[] ar_status, String[] ar_check_read) {
            super(context, R.layout.list_ticket, ar_number);
            this.context = context;
            this.ar_number = ar_number;
            this.ar_title = ar_title;
            this.ar_date_modify = ar_date_modify;
            this.ar_status = ar_status;
            this.ar_check_read = ar_check_read;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listView = inflater.inflate(R.layout.list_ticket, null, true);

            TextView tv_title = (TextView) listView.findViewById(R.id.tv_title);
            TextView tv_date = (TextView) listView.findViewById(R.id.tv_date);
            TextView tv_status = (TextView) listView.findViewById(R.id.tv_status);
            TextView tv_number = (TextView) listView.findViewById(R.id.tv_number);

            String msg_status = "";

            // Status "0" gets the green label; any other value gets the blue one with the other
            // label text.
            if (ar_status[position].equals("0")) {
                tv_status.setBackgroundResource(R.drawable.txview_oval_green);
                msg_status = "باز";
            } else {
                tv_status.setBackgroundResource(R.drawable.txview_oval_blue);
                msg_status = "بسته";
            }

            // ar_check_read holds the unread count. Any value other than "0" puts a star drawable
            // before the date.
            if (!ar_check_read[position].equals("0")) {
                tv_date.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_y, 0, 0, 0);
            }

            tv_number.setText(ar_number[position]);
            tv_title.setText("موضوع : " + ar_title[position]);
            tv_date.setText(ar_date_modify[position]);
            tv_status.setText(msg_status);

            return listView;
        }
    }
}
