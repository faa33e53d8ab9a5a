/*
 * Runs a two-step sign-up screen. The first step posts the chosen grade, an 11-character mobile
 * number, an optional presenter code, gender, field and device details to the step-one endpoint.
 * On success the form swaps to the code-entry section and keeps the returned pre-code id. The
 * second step posts the entered code with that id, saves the returned account in the local user
 * table if its username is new, and opens Profile. Both steps share one Volley queue, one request
 * field and one progress dialog, and they check connectivity before sending.
 */
package com.zalbedor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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
import com.tooltip.Tooltip;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity holding the form state across both steps; fields written in one callback are read by
 * later clicks, so their order matters.
 */
public class Register extends AppCompatActivity {

    private LinearLayout ln_step_1, ln_step_2, ln_field;
    private Button btn_get_code, btn_register, btn_login, btn_help;
    private EditText txt_presenter_code, txt_code, tx_mobile;
    ProgressDialog dialog_load;
    private Spinner sp_grade;
    /**
     * Filled only by a successful step-one response and sent as "preid" in step two, so step two
     * carries its initial value until step one has succeeded.
     */
    private String pre_id = "";
    private String gender = "";
    /**
     * Starts as "0" and is overwritten only when one of the three upper grades is picked and a
     * field radio button is checked; a value set by an earlier click is kept on later clicks.
     */
    private String field_id="0";
    private Dialog di, di_help;
    /**
     * Computed once in onCreate and sent with every step-one request.
     */
    private String device_model,device_id;
    private RadioGroup radio_group_gender,radio_group_field;
    private RadioButton gender_male,gender_fmale,field_1,field_2,field_3,field_4;

    /**
     * Created in onCreate with a stack chosen by API level; both get_code and register_final reuse
     * this queue and assign the same request field.
     */
    private RequestQueue requestQueue;
    private com.android.volley.toolbox.StringRequest request_register;
    private static Context context_my;
    ApiUrl apiUrl = new ApiUrl();

    DbHelper mydb;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen flags are set before setContentView so the layout is inflated into a window
        // without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.register);
        
        // setLayoutDirection needs API 17, which is why onCreate carries the RequiresApi
        // annotation.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        device_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // Joins manufacturer, model, release string and the name of the VERSION_CODES field found
        // at index SDK_INT, separated by "__".
        device_model =android.os.Build.MANUFACTURER
                + "__" + android.os.Build.MODEL + "__" + android.os.Build.VERSION.RELEASE + "__" + android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
        context_my= getApplicationContext();

        //------------------------------------------------------------
        //----------- Support Tls1.2 for Android Versions -----------
        //------------------------------------------------------------
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            // On API 16 to 19 a HurlStack with the custom socket factory is tried; if building it
            // throws either security exception, a plain HurlStack is used so the queue is still
            // created.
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
            requestQueue = Volley.newRequestQueue(this,(HttpStack) hurlStack);
        }
        else
        {
            // Newer versions use Volley's default stack.
            requestQueue = Volley.newRequestQueue(this);
        }
        //-------------------------------------------------------------

        mydb = new DbHelper(this);

        ln_step_1 = (LinearLayout) findViewById(R.id.ln_register);
        ln_step_2 = (LinearLayout) findViewById(R.id.ln_code);
        ln_field = (LinearLayout) findViewById(R.id.ln_field);
        btn_get_code = (Button) findViewById(R.id.btn_code);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_login= (Button) findViewById(R.id.btn_login);
        btn_help= (Button) findViewById(R.id.btn_help);
        tx_mobile = (EditText) findViewById(R.id.txt_mobile);
        sp_grade = (Spinner) findViewById(R.id.sp_grade);
        txt_presenter_code = (EditText) findViewById(R.id.txt_presenter_code);
        txt_code = (EditText) findViewById(R.id.txt_code);

        radio_group_gender = (RadioGroup) findViewById(R.id.grp_gender);
        gender_male = findViewById(R.id.male);
        gender_fmale = findViewById(R.id.fmale);
        // Grade ids in an array parallel to the spinner items; the selected spinner position
        // indexes into it when the code is requested.
        String[] values_grades_id = getResources().getStringArray(R.array.grades_id);

        radio_group_field = (RadioGroup) findViewById(R.id.grp_feild);
        field_1 = findViewById(R.id.field_1);
        field_2 = findViewById(R.id.field_2);
        field_3 = findViewById(R.id.field_3);
        field_4 = findViewById(R.id.field_4);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Login.class));

            }
        });
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_help();

            }
        });

        sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Spinner positions 10, 11 and 12 show the field radio group; any other position
                // hides it.
                if (position == 10 || position == 11 || position == 12) {
                    ln_field.setVisibility(View.VISIBLE);
                } else {
                    ln_field.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tx_mobile.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The hint is shown on finger lift, once per tap, rather than on every touch
                // event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new Tooltip.Builder(v)
                            .setCancelable(true)
                            .setDismissOnClick(false)
                            .setCornerRadius(5f)
                            .setPadding((float) 25)
                            .setBackgroundColor(Color.parseColor("#555555"))
                            .setTextColor(Color.parseColor("#FFFFFF"))
                            .setGravity(Gravity.BOTTOM)
                            .setText("دقت کنید که نام کاربری و رمز عبور پس از ورود پایه تحصیلی و شماره موبایل برایتان پیامک می شود")
                            .show();
                }
                // Returning false lets the EditText still handle the touch, so it gains focus and
                // opens the keyboard as usual.
                return false;
            }
        });

        btn_get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsing through Integer normalises the array entry, e.g. "01009" becomes "1009";
                // a non-numeric entry would throw NumberFormatException here.
                String grade_id = Integer.toString(Integer.valueOf(values_grades_id[sp_grade.getSelectedItemPosition()]));
                int selectedId = radio_group_gender.getCheckedRadioButtonId();
                // The gender sent is the visible text of the checked radio button, not its id.
                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                gender = radioButton.getText().toString();
                // Only these three grade ids read the field group; if no field button is checked,
                // field_id keeps its current value.
                if (grade_id.equals("1009") || grade_id.equals("1010") || grade_id.equals("1011")) {
                    int selectedId_field = radio_group_field.getCheckedRadioButtonId();
                    RadioButton radioButton_field = (RadioButton) findViewById(selectedId_field);
                    if (radioButton_field != null) {
                        field_id = radioButton_field.getText().toString();
                    }
                }
                // The mobile number must be exactly 11 characters after trimming, e.g.
                // "09123456789" passes and a 10-character entry shows the alert instead of
                // sending.
                String mobile = tx_mobile.getText().toString().trim();
                String presenter_code = txt_presenter_code.getText().toString().trim();
                if (mobile.length() != 11 || grade_id == null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(Register.this).create();
                    alertDialog.setMessage("لطفا پایه تحصیلی و شماره موبایل 11 رقمی را وارد کنید");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "متوجه شدم",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    get_code(grade_id, mobile, presenter_code, gender, field_id);
                }

            }
        });


        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed before its length is checked and before it is sent.
                String code = txt_code.getText().toString().trim();
                if (code.length() < 6) {
                    register_final(code);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(Register.this).create();
                    alertDialog.setMessage("لطفا کد تایید را به درستی وارد نمایید.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "متوجه شدم",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });

    }

    /**
     * Builds a new help dialog on every call; the website text opens the browser with an
     * ACTION_VIEW intent.
     */
    public void dialog_help() {
        di_help = new Dialog(this);
        di_help.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_help.setContentView(R.layout.dialog_help_register);
        TextView tv_website = (TextView)di_help.findViewById(R.id.tv_website);
        tv_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://academy.example"));
                startActivity(i);
            }
        });

        TextView tv_close_dialog= (TextView)di_help.findViewById(R.id.tv_close_dialog);
        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_help.dismiss();
            }
        });
        // Not cancelable, so back and outside taps are ignored and only the close text dismisses
        // it.
        di_help.setCancelable(false);
        di_help.show();

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its configured fonts to every view
        // inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
//---------- Check connection with internet -----------
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * True only when an active network exists and reports connected; the manager and info are kept
     * in fields but are re-read on each call.
     */
    private boolean isNetworkAvailable()
    {
        connectivityManager= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo =connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo !=null && activeNetworkInfo.isConnected();
    }
    //------------- Show dialog if no internet connection --------------
    private void dialog_connection()
    {
        // Blocking dialog with no cancel; its only way out is the retry button.
        di=new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry=(Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts this activity with its own intent, so onCreate runs again and any
                // entered form values and pre_id are lost.
                Intent i=getIntent();
                finish();
                startActivity(i);
            }
        });
        di.setCancelable(false);
        di.show();
    }
    /**
     * Sends step one; the response listener switches the visible section and stores pre_id, and
     * the error listener only shows a toast, leaving the form as it was.
     */
    public void get_code(final String grade, final String mobile, final String presenter_code, final String gender, final String field_id) {

        if (isNetworkAvailable()) {


            request_register = new StringRequest(Request.Method.POST, apiUrl.url_register_pre_step_1, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString returns the value as text, so both a JSON boolean true and the
                        // string "true" match here.
                        if (jsonObject.getString("success").equals("true")) {

                            ln_step_1.setVisibility(LinearLayout.GONE);
                            ln_step_2.setVisibility(LinearLayout.VISIBLE);
                            // Stored for register_final; without it the server cannot link the
                            // code to this request.
                            pre_id = jsonObject.getString("pre_code_id");
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(Register.this).create();
                            alertDialog.setMessage(jsonObject.getString("message"));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Dismissed before the toast so the user can try again after a timeout or HTTP
                    // error.
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Volley form-encodes this map as the POST body; device_id and device_model
                    // come from onCreate.
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("grade_id", grade);
                    hashMap.put("mobile", mobile);
                    hashMap.put("presenter_code", presenter_code);
                    hashMap.put("device_id", device_id);
                    hashMap.put("device_model", device_model);
                    hashMap.put("gender", gender);
                    hashMap.put("field_id", field_id);

                    return hashMap;
                }
            };

            // A 50-second timeout per attempt, with Volley's default retry count and backoff
            // multiplier.
            request_register.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request_register);

            // Created after the request is queued; Volley delivers responses on the main thread,
            // so dialog_load is assigned before either listener can call dismiss on it.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            // Closing only hides the dialog; the queued request keeps running and its listener
            // will still update the screen.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بستن", new DialogInterface.OnClickListener() {
                @Override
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
     * Sends step two with the code and the pre_id from step one; on success it stores the account
     * locally and opens Profile.
     */
    public void register_final(final String code) {

        if (isNetworkAvailable()) {


            request_register = new StringRequest(Request.Method.POST, apiUrl.url_register_pre_step_2, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                            String username = jsonObject.getString("username");
                            // The username is bound as a query argument, and the cursor is only
                            // used to count existing rows with that username.
                            SQLiteDatabase db = mydb.getWritableDatabase();
                            Cursor cursor_user = db.rawQuery("select * from user where username=? ", new String[]{username});
                            if (cursor_user.getCount() == 0) {//درصورتی که نام کاربری جدیدباشد وارد دیتابیس میکند
                                cursor_user.close();
                                // Saves id, username, password, mobile and grade from the
                                // response, with empty strings for the other columns and "1" for
                                // the last one.
                                mydb.insert_user(
                                        jsonObject.getString("user_id"),
                                        jsonObject.getString("username"),
                                        jsonObject.getString("password"),
                                        "",
                                        "",
                                        jsonObject.getString("mobile"),
                                        jsonObject.getString("grade_id"),
                                        "",
                                        "",
                                        "1"
                                );
                                // Profile opens only after the insert; this activity is not
                                // finished, so back returns to it.
                                startActivity(new Intent(getApplicationContext(), Profile.class));
                            } else {
                                // When the username already exists nothing is inserted and the
                                // user stays on this screen.
                                cursor_user.close();
                                Toast.makeText(getApplicationContext(), "مشکلی رخ داده است. لطفا از قسمت ورود به حساب وارد پنل کاربری خود شوید.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after success, server-side failure or a JSON error, so the dialog
                    // closes in every non-network case.
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(), "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("code", code);
                    // Sent under the key "preid", unlike the "pre_code_id" key it was read from.
                    hashMap.put("preid", pre_id);

                    return hashMap;
                }
            };

            request_register.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request_register);

            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بررسی اطلاعات");
            dialog_load.setCancelable(false);
            // This button restarts the activity, discarding pre_id and returning the form to step
            // one.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بروزرسانی صفحه", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                    finish();
                    startActivity(getIntent());
                }
            });
            dialog_load.show();
        } else {

            // Without a connection this step only shows a short toast, unlike step one, which
            // opens the blocking retry dialog.
            Toast.makeText(getApplicationContext(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_SHORT).show();
        }
    }
}
