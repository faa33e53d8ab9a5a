/*
 * Submits a finished exam to the server and sends the user on based on the reply. onCreate reads
 * the stored login through DbHelper and the saved row for this exam from the local user_test
 * table, then posts both with Volley. The response listener either clears that local row and
 * returns to MainActivity, or reopens the exam screen that matches the type. A progress dialog
 * covers the request, and whichever listener runs dismisses it. When no network is active, or the
 * request fails, a connection dialog offers a retry that restarts this activity with its original
 * intent, which repeats the whole flow.
 */
package com.zalbedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FinishExam extends AppCompatActivity {
    ApiUrl apiUrl=new ApiUrl();
    DbHelper mydb;
    private JSONObject jsonObject;
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * Each is set once in onCreate before the request is queued. getParams reads them when Volley
     * builds the body, so their values at send time are what the server receives.
     */
    private String username,password,exam_id,start_time,finish_time,answer,time_q,type_exam;
    /**
     * Created just after the request is queued. It still exists before any callback, because
     * Volley delivers responses on the main thread, and onCreate holds that thread until it
     * returns.
     */
    ProgressDialog dialog_load;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    private String test_id ;
    /**
     * Needed because setLayoutDirection on the decor view requires API 17.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_exam);


        // Forces right-to-left layout for the whole window, regardless of the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        //set ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //tls
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            // On API 16 to 19 the queue uses a HurlStack built with TLSSocketFactory. If that
            // factory throws while being created, a default HurlStack is used instead, so
            // requestQueue is assigned on every path.
            try {
                HurlStack stack = new HurlStack(null, new TLSSocketFactory());
                requestQueue = Volley.newRequestQueue(FinishExam.this, (HttpStack) stack);
            } catch (KeyManagementException e) {
                e.printStackTrace();
                HurlStack stack = new HurlStack();
                requestQueue = Volley.newRequestQueue(FinishExam.this, (HttpStack) stack);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                HurlStack stack = new HurlStack();
                requestQueue = Volley.newRequestQueue(FinishExam.this, (HttpStack) stack);
            }
        } else {
            // Newer releases use Volley's default network stack.
            requestQueue = Volley.newRequestQueue(FinishExam.this);
        }


        mydb = new DbHelper(this);
        // Column 1 holds the username and column 2 the password. The cursor is read without being
        // moved, so this relies on query_user returning it already positioned on a row.
        Cursor dbRes = mydb.query_user();
        username=dbRes.getString(1);
        password=dbRes.getString(2);
        dbRes.close();
        // test_id is only passed on when an exam screen is reopened. exam_id and type_exam select
        // the local row and are also sent to the server.
        test_id=getIntent().getStringExtra("test_id");
        exam_id=getIntent().getStringExtra("exam_id");
        type_exam=getIntent().getStringExtra("type_exam");
        Cursor mylist= load_question(exam_id,type_exam);
        // For these three types, columns 7 and 8 of the row supply the answers and the answer
        // times. Any other type, such as test_desc, sends the literal "n" for both. Columns 4 and
        // 5, the start and finish times, are sent for every type.
        if(type_exam.equals("test") || type_exam.equals("test_order") || type_exam.equals("test_full"))
        {
            answer=mylist.getString(7);
            time_q=mylist.getString(8);
            start_time=mylist.getString(4);
            finish_time=mylist.getString(5);
        }
        else
        {
            answer="n";
            time_q="n";
            start_time=mylist.getString(4);
            finish_time=mylist.getString(5);
        }
        // Every needed value has been copied into fields, so the cursor can be closed before the
        // request runs.
        mylist.close();
        if(isNetworkAvailable())
        {
            request=new StringRequest(Request.Method.POST, apiUrl.url_exam_finish, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);

                        // success "true" with status_finish "finish" ends the exam. success "true"
                        // with any other status reopens the exam screen for type_exam. Any other
                        // success value shows a dialog whose only button leads to MainActivity.
                        if (jsonObject.getString("success").equals("true")) {

                            if(jsonObject.getString("status_finish").equals("finish"))
                            {
                                // check_table is called first so the query does not run against a
                                // missing table. When rows exist for this exam and type, they are
                                // deleted, so the finished attempt no longer stays in local
                                // storage.
                                if(mydb.check_table("user_test")) {
                                    SQLiteDatabase db = mydb.getWritableDatabase();
                                    Cursor res = db.rawQuery("select * from user_test where exam_id= ? AND test_type=? ", new String[]{exam_id, type_exam});
                                    int count = res.getCount();
                                    res.close();
                                    if (count > 0) {
                                        db.delete("user_test", "exam_id=? AND test_type=? ", new String[]{exam_id, type_exam});
                                    }
                                }
                                Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                                startActivity(intent);
                            }
                            else {
                                // Each type maps to its own activity, and all of them receive the
                                // same test_id and package_id "0". If the type matches none of the
                                // four, this screen stays open and only the progress dialog is
                                // dismissed.
                                if(type_exam.equals("test")) {
                                    Intent intent = new Intent(FinishExam.this, DoExam.class);
                                    intent.putExtra("test_id",test_id);
                                    intent.putExtra("package_id","0");
                                    startActivity(intent);
                                }
                                else if(type_exam.equals("test_order"))
                                {
                                    Intent intent = new Intent(FinishExam.this, DoExamOrder.class);
                                    intent.putExtra("test_id",test_id);
                                    intent.putExtra("package_id","0");
                                    startActivity(intent);
                                }
                                else if(type_exam.equals("test_full"))
                                {
                                    Intent intent = new Intent(FinishExam.this, DoExamFull.class);
                                    intent.putExtra("test_id",test_id);
                                    intent.putExtra("package_id","0");
                                    startActivity(intent);
                                }
                                else if(type_exam.equals("test_desc"))
                                {
                                    Intent intent = new Intent(FinishExam.this, DoExamDesc.class);
                                    intent.putExtra("test_id",test_id);
                                    intent.putExtra("package_id","0");
                                    startActivity(intent);
                                }

                            }
                        } else {

                            AlertDialog alertDialog = new AlertDialog.Builder(FinishExam.this).create();
                            alertDialog.setMessage("هیچ موردی پیدا نشد ");
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "بازگشت",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(FinishExam.this, MainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                            alertDialog.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached on success and after a JSONException. On a network error the error
                    // listener dismisses the progress dialog and offers a retry.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley failure, including timeouts and error status codes, closes the
                    // progress dialog and shows the retry dialog.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("username",username);
                    map.put("password",password);
                    map.put("type_exam",type_exam);
                    map.put("exam_id",exam_id);
                    map.put("answers",answer);
                    map.put("time_answers",time_q);
                    map.put("start_time",start_time);
                    map.put("finish_time",finish_time);
                    return map;
                }
            };

            requestQueue.add(request);
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("لطفا صبر کنید ...");
            // Not cancelable, so the back key cannot dismiss it. The negative button opens
            // MainActivity instead, while the request may still be in flight.
            dialog_load.setCancelable(false);
            dialog_load.setButton(Dialog.BUTTON_NEGATIVE, "بازگشت",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(FinishExam.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });
            dialog_load.show();
        }
        else
        {
            // Without a connection no request is made; only the retry dialog appears.
            dialog_connection();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so its fonts apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Both fields are refreshed on each call. getActiveNetworkInfo returns null when no network is
     * active, which counts as offline, and so does a network that exists but is not yet connected.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
//----------------------dialog alert-----------------------//
    private void dialog_connection() {
        // A new dialog is built on each call. Retry finishes this activity and starts it again
        // with the same intent, so onCreate rereads the database and submits from the beginning.
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry=(Button)di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        // Back cannot dismiss it, so retry is the only way out through this dialog.
        di.setCancelable(false);
        di.show();

    }

    /**
     * Returns a cursor moved to the first user_test row that matches exam_id and test_type, and
     * the caller must close it. The caller reads columns right away, so a matching row must
     * already exist.
     */
    public Cursor load_question(String exam_id,String test_type)
    {

        SQLiteDatabase db = mydb.getWritableDatabase();
        Cursor mylist = db.rawQuery("select * from user_test where exam_id= ? AND test_type=? ", new String[]{exam_id, test_type});
        mylist.moveToFirst();


        return mylist;
    }
}
