/*
 * Shows a right-to-left list of tutorial videos fetched from the server. onCreate builds a Volley
 * request queue, reads the stored username and password from DbHelper, and POSTs them to the
 * learn-app URL while a blocking progress dialog is shown. The response listener fills three
 * parallel arrays (title, video URL, HTML description), which CustomListt turns into rows with a
 * video player. With no connection, a retry dialog restarts the activity instead.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LearnApp extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Parallel arrays: index i in each holds one entry of "response_video", so all three share the
     * same length.
     */
    private String[] title,video_name,description;

    private JSONArray jsonArray;
    private JSONObject jsonObject;
    ListView listView;
    private RequestQueue requestQueue;
    private StringRequest request;
    ProgressDialog dialog_load;
    private Dialog di;

    DbHelper mydb;
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_message_main);
        final View view1 = getWindow().getDecorView();
        // Lays out the whole window right to left, including the action bar.
        view1.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        ActionBar actionBar = getSupportActionBar();
        listView =(ListView) findViewById(R.id.list);
        Typeface myfont = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView title = new TextView(getApplicationContext());
        title.setLayoutParams(
                new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setText("آموزش کار با اپلیکیشن");
        title.setTextSize(21);
        title.setTextColor(Color.WHITE);
        title.setTypeface(myfont);

        // setDisplayOptions overwrites every display flag, so the home-as-up call must follow it
        // or the up arrow would be cleared.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // API 16-19 get a request queue built on the custom TLS socket factory
        HurlStack hurlStack = null;
        // The range covers API 16 through 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {


                try {
                    hurlStack = new HurlStack(null, new TLSSocketFactory());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    // On either exception the queue falls back to a plain HurlStack with default
                    // sockets.
                    hurlStack = new HurlStack();

                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    hurlStack = new HurlStack();
                }

                // The cast picks the newRequestQueue overload that takes an HttpStack.
                requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);

        }else{
            requestQueue = Volley.newRequestQueue(this);


        }


        mydb = new DbHelper(this);
        Cursor res = mydb.query_user();
        String username = res.getString(1);
        String password = res.getString(2);
        res.close();


        // Without a connection no request is sent, and dialog_connection offers a restart instead.
        if (isNetworkAvailable()){
            request = new StringRequest(Request.Method.POST, apiUrl.url_learn_app, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray = jsonObject.getJSONArray("response_video");
                        // If the array is empty, getJSONObject(0) throws JSONException, which is
                        // caught below, so no rows are shown and the progress dialog is still
                        // dismissed.
                        int co = jsonArray.length();
                        // The first entry's title being the string "false" marks an empty result,
                        // shown as a toast.
                        if (!jsonArray.getJSONObject(0).getString("title").equals("false")) {
                            LearnApp.this.title = new String[co];
                            video_name = new String[co];
                            description = new String[co];
                            int i = 0;
                            while (i < co) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                LearnApp.this.title[i] = obj.getString("title");
                                video_name[i] =   obj.getString("video_name");
                                description[i] =   obj.getString("description");
                                CustomListt adapter = new CustomListt(LearnApp.this, LearnApp.this.title, video_name,description);
                                listView.setAdapter(adapter);
                                i++;
                            }
                        } else {
                            Toast.makeText(com.zalbedor.LearnApp.this, " موردی پیدا نشد", Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs on both the parsed and the JSONException path, so the non-cancelable
                    // dialog is closed after any successful HTTP reply.
                    dialog_load.dismiss();



                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(LearnApp.this, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Sent as POST form fields; the values are the ones read from the DbHelper
                    // cursor above.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            // The listeners use dialog_load, which is assigned right after this call; Volley
            // delivers their callbacks on the main thread, after onCreate has returned.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(LearnApp.this);
            dialog_load.setMessage("در حال بارگذاری");
            // Back presses cannot close the dialog; only the negative button or a server reply
            // ends it.
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens MainActivity without calling finish, so this activity stays on the
                    // back stack.
                    Intent i = new Intent(LearnApp.this, MainActivity.class);
                    startActivity(i);

                }
            });
            dialog_load.show();
        }else{
            dialog_connection();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the system back button.
        if(item.getItemId()== android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Adapter over the title array; the item count comes from ar_title, and the video and
     * description arrays are read at the same position.
     */
    class CustomListt extends ArrayAdapter<String>
    {
        private Activity context;
        private String[] ar_title,ar_video_name,ar_description;

        public CustomListt(Activity context, String [] ar_title, String [] ar_video_name, String[] ar_description) {
            super(context, R.layout.list_video_app, ar_title);
            this.context = context;
            this.ar_title = ar_title;
            this.ar_video_name = ar_video_name;
            this.ar_description = ar_description;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflator = context.getLayoutInflater();
            // A fresh row is inflated on each call; convertView is not used.
            View view = inflator.inflate(R.layout.list_video_app, null, true);
            TextView txtTitle = (TextView) view.findViewById(R.id.tv_title);
            JCVideoPlayerStandard txtVideo_name = (JCVideoPlayerStandard) view.findViewById(R.id.videoplayer);

            LinearLayout ln_description= (LinearLayout) view.findViewById(R.id.ln_description);

            txtTitle.setText(ar_title[position]);
            // The video entry from the server is passed to the player as its URL, with the title
            // as the player caption.
            txtVideo_name.setUp(ar_video_name[position],0,ar_title[position]);
            // "0" means the video has no description
            if (!ar_description[position].equals("0")){
                ln_description.setVisibility(View.VISIBLE);
                HtmlTextView htmlTextView = view.findViewById(R.id.message_body);
                // Renders the description as HTML; images it references are resolved through
                // HtmlResImageGetter.
                htmlTextView.setHtml(ar_description[position], new HtmlResImageGetter(htmlTextView));
            }

            return view;
        }

    }
    private boolean isNetworkAvailable() {
        connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network (for example, airplane mode) counts as unavailable, as does one
        // that exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    /**
     * Shows a title-less, non-cancelable dialog whose only way out is its retry button.
     */
    private void dialog_connection(){
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button dialogButton = di.findViewById(R.id.dialogwifi_btnretry);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishing and relaunching with the same intent runs onCreate again, which
                // repeats the network check and the request.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }
}
