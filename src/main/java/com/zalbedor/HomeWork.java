/*
 * Shows a student's homework list fetched from a server, with paging, a type filter and per-item
 * dialogs for reading the teacher's notes, viewing the student's own submission, sending a comment
 * and uploading an answer file. onCreate reads the stored credentials from DbHelper and calls
 * load_list, which posts them with a page number and homework type through a Volley queue, fills
 * parallel arrays and hands them to CustomListt for row rendering. The first response that carries
 * paging data builds numbered page buttons, and clicking one calls load_list again for that page.
 * Each row's buttons open dialogs that reuse the activity's credentials and the shared fields
 * test_id, str_file_select and file_select. A file must be picked through ExFilePicker, which sets
 * those fields in onActivityResult, before the send button starts the background upload task.
 */
package com.zalbedor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeWork extends AppCompatActivity {
    /**
     * Both credentials are read once in onCreate from the first DbHelper cursor row, then sent
     * with the list, comment and upload requests and placed in the submission page URL.
     */
    private String username;
    private String password;
    /**
     * Hold the most recently parsed list response; each successful response overwrites both.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    /**
     * Built in onCreate; load_list and send_description add requests to it, so neither may run
     * before onCreate has assigned it.
     */
    private RequestQueue requestQueue;
    /**
     * Only the latest request is kept here; load_list and send_description both overwrite it, and
     * the queue keeps its own reference to each request it is running.
     */
    private StringRequest request;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * Recreated on every dialog_connection call rather than reused.
     */
    private Dialog di;
    private Dialog di_description;

    DbHelper mydb;
    ListView listView;
    /**
     * The empty ArrayAdapter bound in onCreate is a placeholder that stays in place until the
     * first non-empty response installs a CustomListt.
     */
    ArrayAdapter<String> adapter;
    ArrayList<String> items;
    /**
     * Parallel arrays: index i in every array describes the same homework item, and all twelve are
     * resized to the item count of each response.
     */
    private String[] tid;
    private String[] test_name;
    private String[] teacher_name;
    private String[] lesson;
    private String[] score;
    private String[] date_start;
    private String[] date_expire;
    private String[] teacher_file;
    private String[] user_file;
    private String[] teacher_comment;
    private String[] user_comment;
    private String[] status_send_homework;
    ApiUrl apiUrl=new ApiUrl();

    /**
     * Shared loading dialog: load_list and send_description each assign a fresh one, and each
     * response handler dismisses whichever dialog the field holds at that moment.
     */
    ProgressDialog dialog_load;
    private Dialog di_user_file;
    //set style for paginnig
    private LinearLayout ln_paging;
    /**
     * Holds the page-number TextViews; each child's view id equals its zero-based index, which the
     * page click listener relies on.
     */
    private LinearLayout ln_counter;
    public  boolean continue_or_stop;
    public Handler mHandler;
    private Spinner sp_type_homework;
    /**
     * Homework type sent with the list request; it starts at "1" for the first load, and the
     * adapter shows the action buttons only while it is "1".
     */
    private String status_type_homework="1";
    //-----------
    //send file
    private ProgressDialog dialog_prgress_file;

    /**
     * Built once in onCreate and reused; dialog_send_file rebinds its listeners on each opening.
     */
    private Dialog di_user_send_file;
    /**
     * Request code passed by checkPermission when asking for storage read access, matched in
     * onRequestPermissionsResult.
     */
    final int ReadExternalRequestCode=100;

    /**
     * Request code used by onBrowse; onActivityResult has no case for it, so such results fall to
     * its default branch.
     */
    final int ACTIVITY_CHOOSE_FILE=200;
    /**
     * Matched in onRequestPermissionsResult, which shows a toast for either outcome.
     */
    final  int REQUEST_PERMISSION_CODE=1000;

    /**
     * Path of the picked file; the empty string means nothing is picked, and the send button
     * checks for that before uploading.
     */
    private String str_file_select="";
    private File file_select=null;
    /**
     * Id of the homework whose send dialog was opened last, read by the upload task and by the
     * comment button.
     */
    private String test_id="";
    int serverResponseCode = 0;
    ProgressDialog dialog = null;
    final String uploadFilePath = "/mnt/sdcard/";

    final String uploadFileName = "service_lifecycle.png";
    /**
     * Request code passed to ExFilePicker.start and matched in onActivityResult to read the picked
     * file.
     */
    private static final int EX_FILE_PICKER_RESULT = 0;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * setLayoutDirection exists from API 17, which is why the method is marked for that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_homework_main);
        // Forces right-to-left layout for the whole window, so horizontal rows, including the page
        // buttons, start from the right.
        this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar = getSupportActionBar();
        listView = (ListView) findViewById(R.id.list);
        items = new ArrayList<String>();
        // Placeholder adapter on the list_objection layout, replaced once list data arrives.
        adapter = new ArrayAdapter<String>(this, R.layout.list_objection, R.id.date, items);
        listView.setAdapter(adapter);
        ln_paging=(LinearLayout)findViewById(R.id.ln_paging);
        ln_counter=(LinearLayout)findViewById(R.id.ln_answer);

        Button btn_search = (Button) findViewById(R.id.btn_search);

        sp_type_homework=(Spinner)findViewById(R.id.sp_type);


        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Maps the spinner position to the matching entry of the type_homework_value
                // array; the Integer round trip normalises it, so "01" is sent as "1", and a
                // non-numeric entry throws NumberFormatException.
                int posision_item = sp_type_homework.getSelectedItemPosition();
                String val_text_item = getResources().getStringArray(R.array.type_homework_value)[posision_item];
                int val_int_item = Integer.valueOf(val_text_item);
                String val_int_item_str=Integer.toString(val_int_item);
                // Clearing the page buttons first lets the response rebuild them for the new type,
                // since load_list only builds them while the row is empty.
                ln_counter.removeAllViews();
                    // A new search always starts from page "0".
                    load_list(val_int_item_str,"0");


            }
        });


        //var dialog send file
        di_user_send_file = new Dialog(this);
        // The send-file dialog is built once here so its picked-file state outlives individual
        // openings.
        di_user_send_file.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_user_send_file.setContentView(R.layout.dialog_homework_send_user_file);

        // Loaded from assets and applied only to the custom action bar title below.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        //-----
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setText("نمرات و تکالیف");
        textView.setTextSize(21f);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(tf);

        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the other display flags, so the
        // up-arrow flag must be set after it; swapping the two calls would leave no up arrow.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);

        actionBar.setDisplayHomeAsUpEnabled(true);



        //Change requestQueue for access internet: use a TLS socket factory on Android 4.1 - 4.4
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            // On API 16 to 19 the queue gets a HurlStack built with TLSSocketFactory; if
            // constructing that factory throws either checked exception, a default HurlStack is
            // used instead and the request queue is still built.
            HurlStack hurlStack;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(HomeWork.this, (HttpStack) hurlStack);
        } else {
            // Other API levels use Volley's default network stack.
            requestQueue = Volley.newRequestQueue(HomeWork.this);
        }
        //----------

        //set user and password

        mydb = new DbHelper(HomeWork.this);
        // Columns 1 and 2 of the cursor's current row give username and password; the cursor is
        // closed as soon as both are copied out.
        Cursor res = mydb.query_user();
        username = res.getString(1);
        password = res.getString(2);
        res.close();

        // The first load uses the default type "1" and page "0".
        load_list(status_type_homework,"0");
    }

    // load list
    public void load_list(final String type_homework, final String page_number){
        // Stored before the request so CustomListt rows read the type of the list being loaded.
        status_type_homework=type_homework;
        //--------------------------------------------------------------
        if (isNetworkAvailable()) {
            // Volley delivers onResponse and onErrorResponse on the main thread, so the handlers
            // can touch views and dialog_load directly.
            request = new StringRequest(Request.Method.POST, apiUrl.url_homework_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        int i = 0;
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_homework");

                        // This is the number of items on the returned page, not the number of
                        // pages.
                        int count_page = jsonArray1.length();
                        // A first element whose tid is "false" is the server's no-result marker;
                        // an empty array makes getJSONObject(0) throw, which the catch below turns
                        // into an error toast.
                        String result = jsonArray1.getJSONObject(0).getString("tid");

                        if (!result.equals("false")) {

                            // Fresh arrays are allocated per response, so rows from the previous
                            // page never mix with the new ones.
                            tid = new String[count_page];
                            teacher_name = new String[count_page];
                            lesson = new String[count_page];
                            test_name = new String[count_page];
                            date_start = new String[count_page];
                            date_expire = new String[count_page];
                            teacher_file = new String[count_page];
                            user_file = new String[count_page];
                            score = new String[count_page];
                            teacher_comment = new String[count_page];
                            user_comment = new String[count_page];
                            status_send_homework = new String[count_page];

                            //---add data to listview
                            for (i = 0; i < count_page; i++) {
                                JSONObject object = jsonArray1.getJSONObject(i);

                                tid[i] = object.getString("tid");
                                teacher_name[i] = object.getString("teacher_name");
                                test_name[i] = object.getString("test_name");
                                lesson[i] = object.getString("lesson");
                                score[i] = object.getString("score");
                                date_start[i] = object.getString("date_start");
                                date_expire[i] = object.getString("date_expire");
                                teacher_file[i] = object.getString("file_link");
                                user_file[i] = object.getString("user_file");
                                teacher_comment[i] = object.getString("teacher_comment");
                                user_comment[i] = object.getString("user_comment");
                                status_send_homework[i] = object.getString("status_send_homework");


                                // A new adapter is set on each pass; the one from the last pass
                                // sees every array slot filled, and that is the one left on the
                                // list.
                                CustomListt adapter = new
                                        CustomListt(HomeWork.this, tid,test_name,teacher_name,lesson,score,date_start,date_expire,teacher_file,user_file,teacher_comment,user_comment,status_send_homework);
                                listView.setAdapter(adapter);
                            }
                            //----------------------------------------------------------------------
                            // set style pagging
                            JSONArray jsonArray_page = jsonObject.getJSONArray("response_homework_page");
                            // Paging data comes as a separate array whose first object carries a
                            // "pages" value, with "false" meaning there is no paging.
                            JSONObject object = jsonArray_page.getJSONObject(0);

                            String result_page = object.getString("pages");

                            if (!result_page.equals("false")) {
                                // Buttons are built only while the row is empty, so a page click
                                // keeps them in place while the search button clears them for a
                                // rebuild.
                                if (ln_counter.getChildCount() == 0) {
                                    ln_paging.setVisibility(View.VISIBLE);
                                    // Only the number of comma-separated entries is used: "1,2,3"
                                    // yields three buttons labelled 1 to 3 with ids 0 to 2.
                                    String[] data_counter = object.getString("pages").split(",");
                                    for (int j = 0; j < data_counter.length; j++) {
                                        TextView mTextView = new TextView(HomeWork.this);
                                        // The zero-based id is what the click listener matches
                                        // against child indexes and then turns into a page number.
                                        mTextView.setId(j);
                                        mTextView.setText("" + (j + 1));
                                        mTextView.setTextSize(14);

                                        mTextView.setWidth(80);
                                        mTextView.setHeight(80);
                                        mTextView.setGravity(Gravity.CENTER);
                                        mTextView.setPadding(7, 7, 7, 7);
                                        // The first button starts highlighted as the current page;
                                        // the others get the plain colours.
                                        if (j == 0) {
                                            mTextView.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            mTextView.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {
                                            mTextView.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            mTextView.setTextColor(getResources().getColor(R.color.colorhead));
                                        }

                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(10, 10, 10, 10);
                                        mTextView.setLayoutParams(params);
                                        // All page buttons share one listener, which tells them
                                        // apart by view id.
                                        mTextView.setOnClickListener(listener);
                                        ln_counter.addView(mTextView);
                                    }
                                    ((HorizontalScrollView) findViewById(R.id.hz_scroll)).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((HorizontalScrollView) findViewById(R.id.hz_scroll)).fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            }
                            //---------------------------------
                        } else {
                            // nothing found: display a back button
                            AlertDialog alertDialog = new AlertDialog.Builder(HomeWork.this).create();

                            // Not cancelable, so the only way out is the button, which starts
                            // MainActivity without finishing this activity.
                            alertDialog.setMessage("هیچ موردی پیدا نشد ");
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(HomeWork.this, MainActivity.class);
                                    startActivity(intent);
                                }
                            });

                            alertDialog.show();


                        }

                    } catch (JSONException e) {
                        // Any missing key or malformed JSON lands here and shows a load-error
                        // toast instead of filling the list.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_LONG).show();
                    }
                    // Dismissed after the try block so the loading dialog closes on both the
                    // success and the parse-error path.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error closes the loading dialog and shows the retry
                    // dialog.
                    dialog_load.dismiss();
                    dialog_connection();

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Volley sends these as a form-encoded POST body; page_number and
                    // type_homework are the strings captured by this call.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("page_number", page_number);
                    params.put("type_homework", type_homework);
                    return params;
                }
            };

            // The request is queued before dialog_load is assigned, but since responses are
            // delivered later through the main thread, the field is set by the time either handler
            // runs.
            requestQueue.add(request);

            dialog_load = new ProgressDialog(HomeWork.this);
            // Setting Message
            dialog_load.setMessage("در حال بارگذاری");
            // Setting Cancelable
            dialog_load.setCancelable(false);

            // Setting Negative "back" Btn
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت",
                    new DialogInterface.OnClickListener() {
                        // The back button opens MainActivity while the queued request keeps
                        // running.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeWork.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });

            dialog_load.show();
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                String post_id = bundle.getString("objection_id");

            }
            //----------------------------------------------------------------------------------------------------------


        } else {
            // Without an active connection no request is made; only the retry dialog appears.
            dialog_connection();
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar up arrow behaves like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // page number click: highlight the page and load it
    View.OnClickListener listener = new View.OnClickListener() {
        // Highlights the clicked button by comparing each child index with the clicked view id,
        // then reloads with the spinner's current type and a one-based page number: the third
        // button, id 2, requests page "3". The first load and searches send "0", while the first
        // button sends "1".
        @Override
        public void onClick(View view) {


            int id = view.getId();
            TextView txt;
            for (int i = 0; i < ln_counter.getChildCount(); i++) {
                txt = (TextView)ln_counter.getChildAt(i);
                if(i==id){
                    txt.setBackgroundColor(Color.parseColor("#33CC99"));
                    txt.setTextColor(Color.parseColor("#FFFFFF"));
                }else{
                    txt.setBackgroundColor(Color.parseColor("#fcb017"));
                    txt.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }

            // Same spinner-to-value mapping as the search button, so a page click uses the type
            // selected now, not the one that built the buttons.
            int posision_item = sp_type_homework.getSelectedItemPosition();
            String val_text_item = getResources().getStringArray(R.array.type_homework_value)[posision_item];
            int val_int_item = Integer.valueOf(val_text_item);
            String val_int_item_str=Integer.toString(val_int_item);

            id += 1;
            load_list(val_int_item_str,String.valueOf(id));
        }
    };



    /**
     * True only when an active network exists and reports itself connected; the manager and info
     * are also kept in fields.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //------------------------------------------------------------------------------
    //dialog_connection

    private void dialog_connection() {

        // The retry button restarts this activity with its original intent, so any extras are
        // passed again and the list reloads from onCreate.
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        // Not cancelable: retrying is the only way to close it.
        di.setCancelable(false);
        di.show();
    }



    /*******************************************************************************************************************************************
     ***************************************Select file and upload file for student***********************************************************
     ***************************************************************************************************************/
    public void dialog_send_file(String test_id){
        // Kept in a field because the upload task and the comment button read it after this method
        // returns.
        this.test_id=test_id;
        // Listeners are replaced on each opening, so they always act on the most recent test_id.
        final Button btn_file=(Button)di_user_send_file.findViewById(R.id.btn_file);
        Button btn_send_file=(Button)di_user_send_file.findViewById(R.id.btn_send_file);
        btn_send_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty path means no file has been picked yet, so nothing is uploaded.
                if (str_file_select.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "لطفا ابتدا فایل را انتخاب کنید", Toast.LENGTH_LONG).show();
                    return;
                }
                file_select = new File(str_file_select);

                // Indeterminate progress dialog, dismissed by the upload task when it finishes or
                // fails.
                dialog_prgress_file = ProgressDialog.show(HomeWork.this, "", "لطفا صبر کنید...", true);
                new AsyncCallerUploadFileVoice().execute();
            }
        });

        final Button btn_file_delete=(Button)di_user_send_file.findViewById(R.id.btn_file_delete);
        btn_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkPermission returns false when it had to ask, and granting only shows a
                // toast, so the user taps again to open the picker.
                if(checkPermission(HomeWork.this)){
                    new ExFilePicker().start(HomeWork.this, EX_FILE_PICKER_RESULT);
                }
            }
        });
        btn_file_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both the path and the File and hides the delete button, so the send
                // button again asks for a file.
                try {
                    file_select = null;
                    str_file_select = "";
                    btn_file_delete.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        /// Comment text editor
        final EditText txt_description =(EditText)di_user_send_file.findViewById(R.id.txt_comment);
        Button btn_send_description=(Button)di_user_send_file.findViewById(R.id.btn_send_description);
        btn_send_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNetworkAvailable()) {
                    // Trims the text and turns newlines into HTML breaks before sending: "a\nb"
                    // becomes "a<br />b".
                    String text_comment=txt_description.getText().toString().trim().toString().replaceAll("\\n","<br />");
                    send_description(HomeWork.this.test_id, text_comment);
                }else {
                    // Without a network the comment is not sent and the text stays in the field.
                    Toast.makeText(getApplicationContext(), "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show();
                }
            }
        });

        // end dialog
        TextView tv_close_dialog=(TextView)di_user_send_file.findViewById(R.id.tv_close_dialog);
        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing keeps the dialog object, so a picked file remains selected for its
                // next opening.
                di_user_send_file.dismiss();
            }
        });

        di_user_send_file.setCancelable(true);
        di_user_send_file.show();
    }
    /**
     * Posts a comment for one homework item with the stored credentials and reports the server's
     * message in a dialog on success or a toast otherwise.
     */
    public void send_description(final String exam_id, final String description ){


        request = new StringRequest(Request.Method.POST, apiUrl.url_homework_send_description, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    // A missing "success" or "message" key throws JSONException, which is only
                    // printed; the loading dialog is still dismissed after the try block.
                    String success = object.getString("success");

                    // Only the exact string "true" counts as success.
                    if (success.equals("true")) {

                        // display neutral button
                        AlertDialog alertDialog = new AlertDialog.Builder(HomeWork.this).create();
                        alertDialog.setMessage(object.getString("message"));
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();



                    } else {
                        Toast.makeText(getApplicationContext(), "" + object.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try block so the wait dialog closes on every parsed or unparsed
                // response.
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error closes the wait dialog and shows a connection-error toast.
                dialog_load.dismiss();
                Toast.makeText(getApplicationContext(), "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // exam_id here is the id passed in, which the comment button takes from test_id.
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("exam_id",exam_id);
                params.put("description",description);

                return params;
            }
        };

        requestQueue.add(request);

        // Replaces the shared dialog_load, so the response handlers dismiss this wait dialog.
        dialog_load = new ProgressDialog(HomeWork.this);
        // Setting Message
        dialog_load.setMessage("لطفا صبر کنید ...");
        // Setting Cancelable
        dialog_load.setCancelable(false);

        // Setting Negative "cancel" Btn
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "انصراف",
                new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; the queued request still runs and its result
                    // is still shown.
                    public void onClick(DialogInterface dialog, int which) {

                        dialog_load.dismiss();

                    }
                });

        dialog_load.show();


    }

    //btn view student send file
    private void dialog_homework_user_file(String tid) {
        // A new dialog and WebView are created on each call, so each opening loads the submission
        // page afresh.
        di_user_file = new Dialog(HomeWork.this);
        di_user_file.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_user_file.setContentView(R.layout.dialog_homework_description_user);

        WebView wb_html = (WebView) di_user_file.findViewById(R.id.wb_html);

        // JavaScript and DOM storage are enabled so the page's scripts can run and store data;
        // wide viewport with overview mode fits the page to the dialog width.
        wb_html.getSettings().setPluginState(WebSettings.PluginState.ON);
        wb_html.getSettings().setJavaScriptEnabled(true);

        wb_html.setHorizontalScrollBarEnabled(false);
        wb_html.getSettings().setDomStorageEnabled(true);
        wb_html.getSettings().setLoadWithOverviewMode(true);
        wb_html.getSettings().setUseWideViewPort(true);
        wb_html.getSettings().setDefaultTextEncodingName("utf-8");

        if (isNetworkAvailable()) {
            // The password goes through Uri.encode so characters such as & or spaces do not break
            // the query: "a&b" is sent as "a%26b".
            wb_html.loadUrl(apiUrl.url_homework_box + "?u=" + username + "&p=" + Uri.encode(password) + "&t=" + tid);
        } else {
            // Without a network the retry dialog is shown, and the empty submission dialog still
            // opens after it.
            dialog_connection();

        }

        TextView tv_close_dialog = (TextView) di_user_file.findViewById(R.id.tv_close_dialog);
        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_user_file.dismiss();
            }
        });


        di_user_file.setCancelable(true);
        di_user_file.show();

    }

    //btn view desciption

    private void dialog_description(String str_comment, String str_teacher_file) {
        // Renders the teacher's comment and file link as HTML; HtmlResImageGetter resolves image
        // tags from the app's drawable resources.
        di_description = new Dialog(this);
        di_description.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_description.setContentView(R.layout.dialog_homework_description);

        TextView tv_close_dialog = (TextView) di_description.findViewById(R.id.tv_close_dialog);


        HtmlTextView teacher_comment = (HtmlTextView) di_description.findViewById(R.id.teacher_comment);
        HtmlTextView teacher_file = (HtmlTextView) di_description.findViewById(R.id.teacher_file);

        String html_description = str_comment;
        String html_file = str_teacher_file;
        teacher_comment.setHtml(html_description,
                new HtmlResImageGetter(teacher_comment));

        teacher_file.setHtml(html_file,
                new HtmlResImageGetter(teacher_file));


        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_description.dismiss();
            }
        });
        di_description.setCancelable(true);
        di_description.show();
    }

    //----------------------------------------------------------------------------------
    // check permission upload permission check


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the two request codes used by this activity are handled; any other code is ignored.
        switch (requestCode) {
            case ReadExternalRequestCode:
                // A denial shows a toast; a grant does nothing more, so the picker is not opened
                // automatically.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getApplicationContext(),"دسترسی داده نشد!",Toast.LENGTH_LONG).show();
                }
                break;
            // Both outcomes of this request code are reported with a toast.
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getApplicationContext(),"دسترسی داده شد.",Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(),"دسترسی داده نشد.",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns true below API 23 or when storage read access is already granted; otherwise it asks,
     * through an explanation dialog when the system says one should be shown, and returns false.
     * The context is cast to Activity, so callers must pass an Activity.
     */
    public boolean checkPermission(final Context context)
    {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if(currentAPIVersion>=Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is made only after the user accepts the explanation
                            // dialog.
                            ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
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
        } else {
            return true;
        }
    }

    public void onBrowse(View view){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("file/*");
        Intent chooser = Intent.createChooser(intent, "Choose a file");
        chooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(chooser, ACTIVITY_CHOOSE_FILE );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EX_FILE_PICKER_RESULT:
                // A null result or zero picked names leaves any earlier selection in place.
                ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
                if (result != null && result.getCount() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < result.getCount(); i++) {
                        sb.append(result.getNames().get(i));
                        if (i < result.getCount() - 1) {
                            sb.append(", ");
                        }
                    }
                    // Only the first picked name is used, joined to the picker's path: path
                    // "/storage/docs/" and name "a.pdf" give "/storage/docs/a.pdf".
                    str_file_select=result.getPath() + result.getNames().get(0);
                    ((Button)di_user_send_file.findViewById(R.id.btn_file_delete)).setVisibility(View.VISIBLE);
                    // Shown only after a path is stored, and the delete button is revealed so the
                    // selection can be cleared.
                    Toast.makeText(getApplicationContext(),"فایل انتخاب شد...",Toast.LENGTH_LONG).show();
                }
                break;
            default: break;
        }
    }
    // Sending file to Server
    private class AsyncCallerUploadFileVoice extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                String charset = "UTF-8";
                MultipartUtilityAll multipart = new MultipartUtilityAll(apiUrl.url_homework_upload_answer, charset);

                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");

                multipart.addFormField("username", username);
                multipart.addFormField("password", password);
                multipart.addFormField("test_id", test_id);
                multipart.addFilePart("uploaded_file", file_select);

                return multipart.finish();
            } catch (Exception e) {
                if(dialog_prgress_file.isShowing()){
                    dialog_prgress_file.dismiss();
                }

                // Toasts must be shown on the UI thread, so the error message is posted there;
                // null is then returned to onPostExecute.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HomeWork.this, "خطا ...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread; a null result from a failed upload reaches result.equals and
            // lands in the catch, which shows a short error toast.
            try {
                if (dialog_prgress_file.isShowing()) {
                    dialog_prgress_file.dismiss();


                }
// Only the exact reply "true" counts as success; the selection is then cleared so the next send
// needs a newly picked file.
if(result.equals("true")) {

                    dialog_prgress_file.dismiss();

                    file_select =null;
                    str_file_select="";
                    Toast.makeText(getApplicationContext(), "فایل با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                }else{
    // Any other server reply is shown as a send failure and keeps the file selected for another
    // try.
    Toast.makeText(getApplicationContext(), "خطا در ارسال فایل ...", Toast.LENGTH_LONG).show();
}

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "خطا", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Row adapter over the parallel homework arrays; tid is given to the superclass, so the row
     * count equals tid's length and the other arrays are read at the same position.
     */
    class CustomListt extends ArrayAdapter<String> {
        private String[] arr_tid;
        private String[] arr_test_name;
        private String[] arr_teacher_name;
        private String[] arr_lesson;
        private String[] arr_date_start;
        private String[] arr_date_expire;
        private String[] arr_teacher_file;
        private String[] arr_user_file;
        private String[] arr_score;
        private String[] arr_teacher_comment;
        private String[] arr_user_comment;
        private String[] arr_status_send_homework;

        private Activity context;

        public CustomListt(Activity context, String[] tid,String[] test_name,String[] teacher_name,String[] lesson,String[] score,String[] date_start,String[] date_expire,String[] teacher_file,String[] user_file,String[] teacher_comment,String[] user_comment,String[] status_send_homework) {
            // Passing tid as the backing list makes getCount match the number of homework items.
            super(context, R.layout.list_homework, tid);

            this.context = context;
            this.arr_tid = tid;
            this.arr_teacher_name = teacher_name;
            this.arr_lesson = lesson;
            this.arr_test_name = test_name;
            this.arr_date_start = date_start;
            this.arr_date_expire = date_expire;
            this.arr_teacher_file = teacher_file;
            this.arr_user_file = user_file;
            this.arr_score = score;
            this.arr_teacher_comment = teacher_comment;
            this.arr_user_comment = user_comment;
            this.arr_status_send_homework = status_send_homework;


        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on each call rather than reusing the recycled view.
            View listViewItem = inflater.inflate(R.layout.list_homework, null, true);
            TextView txtTitlee = (TextView) listViewItem.findViewById(R.id.title);
            TextView txtTeacherName = (TextView) listViewItem.findViewById(R.id.teacher_name);
            TextView txtLesson = (TextView) listViewItem.findViewById(R.id.lesson);
            TextView txtScore = (TextView) listViewItem.findViewById(R.id.score);
            Button btnTeacherComment = (Button) listViewItem.findViewById(R.id.teacher_comment);
            Button btnSendFileUser = (Button) listViewItem.findViewById(R.id.send_user_file);
            Button btnUserFile = (Button) listViewItem.findViewById(R.id.user_file);
            TextView txtDateStart = (TextView) listViewItem.findViewById(R.id.date_start);
            TextView txtDateExpire = (TextView) listViewItem.findViewById(R.id.date_expire);

            LinearLayout ln_btn_homeworok=(LinearLayout)listViewItem.findViewById(R.id.ln_btn_homeworok);

            // Each label gets a fixed prefix before the value read at this row's position.
            txtTitlee.setText(arr_test_name[position]);
            txtLesson.setText("درس : " + arr_lesson[position]);
            txtTeacherName.setText("استاد : " + arr_teacher_name[position]);
            txtScore.setText("نمره : " + arr_score[position]);
            txtDateStart.setText("شروع : " + arr_date_start[position]);
            txtDateExpire.setText("پایان : " + arr_date_expire[position]);
            //-----------------------------------------------------------
            btnTeacherComment.setOnClickListener(new View.OnClickListener() {
                // Opens the teacher's comment and file HTML for this row.
                @Override
                public void onClick(View view) {
                    dialog_description(arr_teacher_comment[position], arr_teacher_file[position]);
                }
            });

            // The action button row shows only for homework type "1", read from the activity field
            // when the row is drawn.
            if (status_type_homework.equals("1")) {
                ln_btn_homeworok.setVisibility(View.VISIBLE);
            } else {
                ln_btn_homeworok.setVisibility(View.GONE);
            }
            btnSendFileUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the shared send dialog bound to this row's homework id.
                    dialog_send_file(arr_tid[position]);
                }
            });

            btnUserFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows this row's submission page in a WebView dialog.
                    dialog_homework_user_file(arr_tid[position]);
                }
            });

            //----------------------------------------------------------------------------------------------------
            return listViewItem;

        }
    }

}
