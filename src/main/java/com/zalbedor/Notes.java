/*
 * Shows the signed-in user's saved notes. onCreate reads the stored username and password from the
 * local database, posts them to the notes endpoint with Volley, and fills a list with one row per
 * returned note. The response is split into six parallel arrays that share an index, and the inner
 * adapter reads all six by row position. A blocking progress dialog covers the request. No
 * connectivity, a network error or unparsable JSON each end in a non-cancelable retry dialog that
 * restarts the activity, while an empty result shows a dialog that opens the main screen.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class Notes extends AppCompatActivity {

    ApiUrl apiUrl = new ApiUrl();

    /**
     * Parallel arrays filled from the response. Element i of each belongs to the same note, so all
     * six must have the same length.
     */
    private String note_id[], test_id[], test_name[], question[], message[], date_exam[];

    private JSONObject jsonObject;

    private JSONArray jsonArray1;

    ListView listView;

    private Dialog di;

    DbHelper mydb;

    /**
     * Created after the request is queued and dismissed by both response listeners.
     */
    ProgressDialog dialog_load;

    ArrayAdapter<String> adapter;

    ArrayList<String> items;

    private RequestQueue requestQueue;
    private StringRequest request;

    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    /**
     * The annotation matches the setLayoutDirection call below, which exists from API 17.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_exam_notes_main);

        // Forces right-to-left layout for the whole window.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar = getSupportActionBar();
        listView = (ListView)findViewById(R.id.list);

        mydb = new DbHelper(this);
        // Columns 1 and 2 are read as username and password, and the cursor is closed at once.
        // Both values are final so the request's getParams can capture them.
        Cursor c = mydb.query_user();
        final String user = c.getString(1);
        final String pass= c.getString(2);
        c.close();

        // Replaces the action bar title with a custom TextView in the bundled font.
        // DISPLAY_SHOW_CUSTOM hides the default title, and the up arrow enabled here is handled in
        // onOptionsItemSelected.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView text_actionbar = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams mLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_actionbar.setLayoutParams(mLayout);
        text_actionbar.setText("یادداشت های من");
        text_actionbar.setTextSize(21);
        text_actionbar.setTextColor(Color.WHITE);
        text_actionbar.setTypeface(font);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(text_actionbar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Older platforms need an explicit TLS socket factory
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            // If the custom TLS factory can't be built, the default HurlStack is used so the queue
            // is still created.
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

            requestQueue = Volley.newRequestQueue(Notes.this, (HttpStack) hurlStack);
        }
        else
        {
            requestQueue = Volley.newRequestQueue(Notes.this);
        }

        // Without an active, connected network no request is made and the retry dialog is shown
        // instead.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_notes, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Expects an object whose response_notes array holds one object per note.
                        // A missing key or field throws JSONException and lands in the catch
                        // below.
                        jsonObject = new JSONObject(response);

                        jsonArray1 = jsonObject.getJSONArray("response_notes");
                        int length = jsonArray1.length();

                        // An empty array counts as no notes, and so does a first element whose
                        // note_id is the string false; either case shows the not-found dialog. For
                        // example, three notes give three-element arrays and a three-row list.
                        if(length > 0 && !jsonArray1.getJSONObject(0).getString("note_id").equals("false")){
                            note_id = new String[length];
                            test_id = new String[length];
                            test_name = new String[length];
                            question = new String[length];
                            message = new String[length];
                            date_exam = new String[length];

                            for(int i=0;i<length;i++){

                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

                                note_id[i] = jsonObject1.getString("note_id");
                                test_id[i] = jsonObject1.getString("test_id");
                                test_name[i] = jsonObject1.getString("test_name");
                                question[i] = jsonObject1.getString("question");
                                message[i] = jsonObject1.getString("message");
                                date_exam[i] = jsonObject1.getString("date_exam");

                                // The adapter holds the array references, so every slot is filled
                                // by the time the list draws after this callback returns.
                                CustomListt customListt = new CustomListt(Notes.this,
                                        note_id, test_id, test_name , question, message, date_exam);

                                listView.setAdapter(customListt);
                            }
                        }
                        else{
                            AlertDialog alertDialog = new AlertDialog.Builder(Notes.this).create();
                            alertDialog.setMessage("هیچ موردی پیدا نشد ");
                            alertDialog.setCancelable(false);
                            // The button starts the main activity without finishing this one.
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(Notes.this,MainActivity.class);
                                            startActivity(i);
                                        }
                                    });
                            alertDialog.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        dialog_connection();
                    }
                    // Reached after both the success path and the JSONException path, so the
                    // progress dialog closes either way.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures close the progress dialog and offer a retry.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();


                    params.put("username", user);
                    params.put("password", pass);


                    return params;
                }
            };
            requestQueue.add(request);

            // Assigned after the request is queued. Volley delivers responses on the main thread,
            // which is still running onCreate here, so dialog_load is set before either listener
            // can run.
            dialog_load = new ProgressDialog(Notes.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The dialog can't be cancelled, so this button is the way out while loading; it opens
            // the main activity.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Notes.this,MainActivity.class);
                            startActivity(i);
                        }
                    });
            dialog_load.show();
        }
        else{
            dialog_connection();
        }
    }

    /**
     * Adapter over the parallel arrays. The base ArrayAdapter is given arr_note_id, so the row
     * count equals the number of notes, and the other arrays must be at least that long.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;

        private String[] arr_note_id;
        private String[] arr_test_id;
        private String[] arr_test_name;
        private String[] arr_question;
        private String[] arr_message;
        private String[] arr_date_exam;

        public CustomListt(Activity context, String[] arr_note_id, String[] arr_test_id, String[] arr_test_name, String[] arr_question, String[] arr_message, String[] arr_date_exam) {
            super(context, R.layout.list_exam_notes, arr_note_id);

            this.context = context;

            this.arr_note_id = arr_note_id;
            this.arr_test_id = arr_test_id;
            this.arr_test_name = arr_test_name;
            this.arr_question = arr_question;
            this.arr_message = arr_message;
            this.arr_date_exam = arr_date_exam;

        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();

            // Inflates a fresh row on each call and fills it from the arrays at the given
            // position.
            View list_item = inflater.inflate(R.layout.list_exam_notes, null, true);

            TextView title_test_i = (TextView)list_item.findViewById(R.id.title_test);
            TextView date_exam_i = (TextView)list_item.findViewById(R.id.date_exam);
            TextView message_i = (TextView)list_item.findViewById(R.id.message_body);
            TextView test_id_i = (TextView)list_item.findViewById(R.id.test_id);

            WebView webView_q = (WebView) list_item.findViewById(R.id.wb_question);
            webView_q.getSettings().setJavaScriptEnabled(true);

            // The question is treated as HTML and wrapped in a page that loads the bundled font
            // from the asset folder and right-aligns body text.
            String htmlContentq = "<html><head><style type=\"text/css\">@font-face {" +
                    "font-family: MyFont;" +
                    "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")" +
                    "}" +
                    "body,p,span {" +
                    "font-family: MyFont;" +
                    "font-size: medium;" +
                    "text-align:right;"+
                    "}" +
                    "</style></head><body>"
                    + arr_question[position] + "</body></html>";
            webView_q.loadDataWithBaseURL("", htmlContentq, "text/html", "UTF-8", "");

            title_test_i.setText("آزمون: "+arr_test_name[position]);
            // The message goes through Html.fromHtml, so tags in it are rendered, and two line
            // breaks separate the label from the text. The date is shown as plain text.
            message_i.setText(Html.fromHtml("متن یادداشت: <br><br>"+arr_message[position]));
            test_id_i.setText("کد آزمون : "+arr_test_id[position]);
            date_exam_i.setText(arr_date_exam[position]);


            return list_item;
        }
    }

    /**
     * The home item is the up arrow enabled in onCreate and acts like the back key.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy's wrapper so the library can apply its font
        // settings to views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * True only when an active network exists and reports connected. The manager and the network
     * info are kept in fields but read only here.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a new non-cancelable dialog on each call. Its retry button finishes this activity and
     * starts it again with the same intent, which reruns onCreate and the request.
     */
    private void dialog_connection() {
        di = new Dialog(Notes.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);

        Button button1 = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        button1.setOnClickListener(new View.OnClickListener() {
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

}
