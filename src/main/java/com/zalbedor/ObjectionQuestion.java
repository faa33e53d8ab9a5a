/*
 * Shows a paginated list of the user's objections to test questions, fetched by a Volley POST, and
 * opens one objection's reply in a dialog. onCreate sets up the title bar and request queue, reads
 * the stored credentials from DbHelper, wires the list click and then calls load_list with page
 * "0". Each successful load_list response refills the parallel field arrays that both CustomListt
 * and the list click handler index by row position. The page buttons are built once, on the first
 * response that carries pages, and each reloads the list with its own page number.
 * dialog_objection sends a second request and shows the returned message as HTML in a WebView.
 * Both requests reuse the request, jsonObject and jsonArray1 fields.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ObjectionQuestion extends AppCompatActivity {

    ArrayList<String> items;
    /**
     * obj_id and the arrays below are parallel, index i in each describes the same row, and they
     * are reallocated together with the response's length on every successful list load.
     */
    private String[] obj_id;
    private String[] lesson_obj;
    private String[] qid_obj;
    private String[] testid_obj;
    private String[] testname_obj;
    private String[] status_obj;
    private String[] date_obj;
    private String[] comment_obj;
    /**
     * jsonArray1 and jsonObject are shared by load_list and dialog_objection and are overwritten
     * by whichever response arrives last.
     */
    private JSONArray jsonArray1;
    private JSONObject jsonObject;
    private String username;
    private String password;
    private StringRequest request;
    private RequestQueue requestQueue;
    DbHelper mydb;
    /**
     * ln_paging is the container that is made visible once pages exist, and ln_counter holds the
     * page buttons whose view ids are their zero-based page indexes.
     */
    private LinearLayout ln_paging;
    private LinearLayout ln_counter;
    ArrayAdapter<String> adapter;
    public Handler mHandler;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    public boolean continue_or_stop;
    private Dialog di;
    private Dialog di_faq_comment;
    /**
     * dialog_load is created in load_list and dismissed by both of its callbacks, and also by
     * dialog_objection's success callback.
     */
    ProgressDialog dialog_load;
    ApiUrl apiUrl =new ApiUrl();
    ListView listView;
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_objection_main);
        // Forces right-to-left layout for the whole window, and this is the API 17 call that the
        // RequiresApi annotation guards.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar actionBar = getSupportActionBar();
        listView=(ListView)findViewById(R.id.list);
        items=new ArrayList<String>();
        // Starts with an empty list so the ListView has an adapter before any data arrives, and
        // load_list later swaps in a CustomListt.
        adapter = new ArrayAdapter<String>(this,R.layout.list_objection,R.id.date,items);
        listView.setAdapter(adapter);
        ln_paging=(LinearLayout)findViewById(R.id.ln_paging);
        ln_counter=(LinearLayout)findViewById(R.id.ln_answer);
        // The title is a custom TextView that uses a font loaded from the app's assets and
        // replaces the default action bar title through DISPLAY_SHOW_CUSTOM.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView text = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params);
        text.setText("اعتراض به سوال ها");
        text.setTextSize(21);
        text.setTextColor(Color.WHITE);
        text.setTypeface(tf);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(text);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // On API 16 through 19 the queue is built on a HurlStack that uses the custom
        // TLSSocketFactory, and if building that factory throws, a plain HurlStack is used
        // instead, so a queue is always created. Newer versions use Volley's default stack.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT){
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
        }else{
            requestQueue = Volley.newRequestQueue(this);

        }
        mydb=new DbHelper(this);
        // Columns 1 and 2 of the cursor returned by query_user become the username and password,
        // which are sent with every list and detail request.
        Cursor cursor=mydb.query_user();
        username=cursor.getString(1);
        password=cursor.getString(2);
        cursor.close();
        // Position i maps straight into obj_id, so this handler depends on the arrays from the
        // latest load matching the rows that CustomListt is showing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String obj_id_get=obj_id[i];
                dialog_objection(obj_id_get);
            }
        });
        // The first request sends page "0", while the page buttons send their index plus one, so
        // the first button sends "1".
        load_list("0");



    }
    /**
     * Posts the credentials and page_number and fills the list from the "response_objection"
     * array. A first element whose objid is "false" means there are no rows, and in that case a
     * non-cancelable dialog is shown whose only button opens MainActivity. JSON parse errors,
     * including an empty array where element 0 is missing, end in an error toast. Whatever the
     * outcome, the progress dialog is dismissed.
     */
    public void load_list(final String page_number){
        if(isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_objection_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_objection");
                        int count = jsonArray1.length();
                        // The server marks an empty result with a single element whose objid is
                        // the text "false", not with an empty array.
                        if(!jsonArray1.getJSONObject(0).getString("objid").equals("false")){
                            obj_id = new String[count];
                            date_obj = new String[count];
                            lesson_obj = new String[count];
                            qid_obj = new String[count];
                            testid_obj = new String[count];
                            testname_obj = new String[count];
                            status_obj = new String[count];
                            comment_obj = new String[count];

                            // Copies the eight string fields of each row into the arrays at the
                            // same index. getString throws JSONException if any key is missing,
                            // which aborts the rest of the response handling.
                            for (int i = 0; i < count; i++) {
                                JSONObject object=jsonArray1.getJSONObject(i);
                                obj_id[i] = object.getString("objid");
                                date_obj[i] = object.getString("date_send");
                                lesson_obj[i] = object.getString("lesson");
                                qid_obj[i] = object.getString("q_id");
                                testid_obj[i] = object.getString("test_id");
                                testname_obj[i] = object.getString("test_name");
                                status_obj[i] = object.getString("status");
                                comment_obj[i] = object.getString("message");
                                CustomListt customAdapter = new CustomListt(ObjectionQuestion.this, obj_id, date_obj, lesson_obj, qid_obj, testid_obj,testname_obj,status_obj,comment_obj);
                                listView.setAdapter(customAdapter);
                            }
                            // Paging data comes from element 0 of "response_test_page", and its
                            // "pages" value is either "false" or a comma-separated list.
                            JSONObject page_obj_array=jsonObject.getJSONArray("response_test_page").getJSONObject(0);
                            if(!page_obj_array.getString("pages").equals("false")) {
                                // Buttons are only built while ln_counter is empty, so later page
                                // loads reuse the existing row instead of adding duplicates.
                                if (ln_counter.getChildCount() == 0) {
                                    ln_paging.setVisibility(View.VISIBLE);
                                    String page_list = page_obj_array.getString("pages");
                                    // Only the number of comma-separated entries is used, not
                                    // their content: "a,b,c" gives three buttons labelled 1, 2 and
                                    // 3, with ids 0, 1 and 2.
                                    String[] page_obj = page_list.split(",");
                                    for (int i = 0; i < page_obj.length; i++) {
                                        TextView txt_number = new TextView(ObjectionQuestion.this);
                                        txt_number.setId(i);
                                        txt_number.setText(String.valueOf(i+1));
                                        txt_number.setTextSize(14);
                                        txt_number.setWidth(80);
                                        txt_number.setHeight(80);
                                        txt_number.setGravity(Gravity.CENTER);
                                        txt_number.setPadding(7,7,7,7);
                                        // Button 0 starts highlighted because the initial load is
                                        // the first page, and the others start in the header
                                        // colours.
                                        if(i==0){
                                            txt_number.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            txt_number.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        }else {
                                            txt_number.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            txt_number.setTextColor(getResources().getColor(R.color.colorhead));
                                        }
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(10,10,10,10);
                                        txt_number.setLayoutParams(params);
                                        txt_number.setOnClickListener(listener);
                                        ln_counter.addView(txt_number);
                                    }
                                    // The scroll is posted so that it runs after the new buttons
                                    // have been laid out, when fullScroll can reach the real right
                                    // edge.
                                    findViewById(R.id.hz_scroll).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            HorizontalScrollView scrol_paging = (HorizontalScrollView) findViewById(R.id.hz_scroll);
                                            scrol_paging.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            }

                        }else{
                            final AlertDialog alertDialog = new AlertDialog.Builder(
                                    ObjectionQuestion.this).create();
                            alertDialog.setMessage("هیچ موردی پیدا نشد ");
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent=new Intent(ObjectionQuestion.this,MainActivity.class);
                                            startActivity(intent);

                                        }
                                    });

                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ObjectionQuestion.this,"خطا در دریافت اطلاعات",Toast.LENGTH_LONG).show();
                    }
                    // This runs after both the success path and the JSON error path, so the
                    // progress dialog closes either way.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(ObjectionQuestion.this,"خطا در دریافت اطلاعات",Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("page_number", page_number);
                    return param;
                }
            };
            // The request is queued before dialog_load is assigned, which works because Volley
            // delivers callbacks later on the main thread, after this method has returned.
            requestQueue.add(request);
            dialog_load=new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The progress dialog cannot be cancelled, so its negative button, which opens
            // MainActivity, is the only way out while a load is pending.
            dialog_load.setButton(AlertDialog.BUTTON_NEGATIVE, "بازگشت",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(ObjectionQuestion.this,MainActivity.class);
                            startActivity(intent);
                        }
                    });
            dialog_load.show();
            // An "objection_id" extra opens that objection's dialog directly. It is removed after
            // use so that later page loads do not open it again.
            Bundle b = getIntent().getExtras();
            if(b != null) {
                String obj_id_push = b.getString("objection_id");
                if (obj_id_push != null) {
                    getIntent().removeExtra("objection_id");
                    dialog_objection(obj_id_push);
                }
            }
        }else{
            dialog_connection();
        }
    }
    /**
     * Recolours every page button and highlights the one whose view id equals its child index,
     * which holds because ids were set to the loop index. For example, tapping the third button
     * (id 2) highlights it and requests page "3".
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id=v.getId();
            for(int i=0;i<ln_counter.getChildCount();i++){
                TextView child = (TextView) ln_counter.getChildAt(i);
                if(i==id){
                    child.setBackgroundColor(Color.parseColor("#33CC99"));
                    child.setTextColor(Color.parseColor("#FFFFFF"));

                }else {
                    child.setBackgroundColor(Color.parseColor("#fcb017"));
                    child.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            int new_id=id+1;
            load_list(String.valueOf(new_id));
        }
    };
    /**
     * The Up arrow enabled in onCreate is handled as a normal back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Wraps the base context with Calligraphy so that its font handling applies to this activity's
     * views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Row adapter over the parallel arrays, and passing date_obj to the superclass makes the row
     * count equal to that array's length.
     */
    class CustomListt  extends ArrayAdapter<String> {
        private  Activity context;
        private  String[] obj_id;
        private  String[] lesson_obj;
        private  String[] qid_obj;
        private  String[] testid_obj;
        private  String[] testname_obj;
        private  String[] status_obj;
        private  String[] date_obj;
        private  String[] comment_obj;
        public CustomListt(Activity context,  String[] obj_id,  String[] date_obj, String[] lesson_obj,String[] qid_obj,String[] testid_obj,String[] testname_obj,String[] status_obj,String[] comment_obj) {
            super(context, R.layout.list_objection, date_obj);
            this.context = context;
            this.obj_id=obj_id;
            this.date_obj = date_obj;
            this.lesson_obj = lesson_obj;
            this.qid_obj=qid_obj;
            this.testid_obj= testid_obj;
            this.testname_obj=testname_obj;
            this.status_obj=status_obj;
            this.comment_obj=comment_obj;

        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listView =inflater .inflate(R.layout.list_objection, null, true);
            TextView txt_status=listView.findViewById(R.id.status);
            TextView txt_test_id=listView.findViewById(R.id.test_id);
            TextView txt_q_id=listView.findViewById(R.id.q_id);
            TextView txt_lesson=listView.findViewById(R.id.lesson);
            TextView txt_date=listView.findViewById(R.id.date);
            TextView txt_test_name=listView.findViewById(R.id.test_name);
            if(status_obj[position].equals("پاسخ داده شد")){
                txt_status.setTextColor(Color.parseColor("#00CC99"));
            }else{
                txt_status.setTextColor(Color.parseColor("#FF9900"));

            }
            txt_date.setText(date_obj[position]);
            txt_lesson.setText("درس : "+lesson_obj[position]);
            txt_q_id.setText("شناسه سوال : "+qid_obj[position]);
            txt_test_id.setText("کد آزمون : "+testid_obj[position]);
            txt_status.setText(status_obj[position]);
            txt_test_name.setText("آزمون : "+testname_obj[position]);

            return  listView;

        }



    }

    /**
     * Returns true only when an active network exists and reports itself connected, and false when
     * there is no active network at all.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Shows a non-cancelable offline dialog whose retry button finishes this activity and starts
     * it again with the same intent, so onCreate runs from the start.
     */
    private void dialog_connection(){
        di=new Dialog(this);
        di.requestWindowFeature(di.getWindow().FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_dialog=(Button)di.findViewById(R.id.dialogwifi_btnretry);
        btn_dialog.setOnClickListener(new View.OnClickListener() {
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
     * Builds the detail dialog and shows it at once with its loading box visible, then posts the
     * credentials and obj_id. On success the loading box is hidden and the server message is
     * rendered in the WebView. A "false" success flag gives a not-found toast, and a network error
     * closes the dialog with an error toast. The close icon and cancel both dismiss the dialog.
     */
    private void dialog_objection(String obj_id_get){
        di_faq_comment=new Dialog(this);
        di_faq_comment.requestWindowFeature(di_faq_comment.getWindow().FEATURE_NO_TITLE);
        di_faq_comment.setContentView(R.layout.dialog_show_objection);
        final LinearLayout lnl_box_load=(LinearLayout)di_faq_comment.findViewById(R.id.lnl_box_load);
        if(isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_objection_show, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_objection_comment");
                        JSONObject object=jsonArray1.getJSONObject(0);
                        // The detail response uses a "success" value of "false" on element 0 to
                        // signal that nothing was found.
                        if(!object.getString("success").equals("false")){
                            lnl_box_load.setVisibility(View.GONE);
                            String message=object.getString("message");
                            // The message is placed inside an HTML body whose style loads the
                            // bundled font from the asset folder and right-aligns the text.
                            String customHtml = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                                    "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}</style></head><body>"+message+"</body></html>";
                            WebView webc=(WebView)di_faq_comment.findViewById(R.id.wb_answer);
                            webc.getSettings().setJavaScriptEnabled(true);
                            webc.loadDataWithBaseURL("", customHtml, "text/html", "UTF-8", "");
                        }else{
                            Toast.makeText(ObjectionQuestion.this,"هیچ موردی پیدا نشد",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This closes the list's progress dialog, not the detail dialog, and it relies
                    // on load_list having assigned dialog_load earlier.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    di_faq_comment.dismiss();
                    Toast.makeText(ObjectionQuestion.this,"خطا در دریافت اطلاعات",Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("obj_id", obj_id_get);
                    return param;
                }
            };
            requestQueue.add(request);
        }else{
            dialog_connection();
        }
        // The close handler is attached whatever the network state, because the dialog is shown
        // below in both branches.
        ImageView img_close_dialog=(ImageView)di_faq_comment.findViewById(R.id.img_di_close);
        img_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_faq_comment.dismiss();
            }
        });
        di_faq_comment.setCancelable(true);
        di_faq_comment.show();
    }

}
