/*
 * Lists the signed-in user's panels and opens a ticket screen for panels that allow one. onCreate
 * forces a right-to-left layout, puts a custom title in the action bar and reads the stored
 * credentials from DbHelper. When a network is connected, it posts them to the panels endpoint
 * through a Volley queue while a loading dialog is shown. The response fills five parallel arrays,
 * one entry per panel, which CustomListt binds to rows. An empty result gives a toast, and a
 * request error or no connection gives a dialog that restarts this activity.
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

public class Mypanels extends AppCompatActivity {


    private Dialog di;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private StringRequest request;
    private RequestQueue requestQueue;
    DbHelper mydb;
    ProgressDialog dialog_load;
    ApiUrl apiUrl=new ApiUrl();
    /**
     * Parallel arrays filled by the response handler: index i of each array describes one panel
     * and is shown by the row at position i.
     */
    private String[] name,fullname,type,send_ticket,sp_id;

    ListView listView;
    ArrayList<String> items;
    ArrayAdapter<String> adapter;

    /**
     * setLayoutDirection below needs API 17, which this annotation declares.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_message_main);

        // Forces right-to-left layout for the whole window, whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar = getSupportActionBar();
        listView=findViewById(R.id.list);
        Typeface string_font_style = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        // The title is a plain TextView in the asset font. It is shown in place of the default
        // action bar title.
        TextView text = new TextView(getApplicationContext());
        text.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setText("پنل های نظارتی من");
        text.setTextSize(20);
        text.setTextColor(Color.WHITE);
        text.setTypeface(string_font_style);


        // Setting DISPLAY_SHOW_CUSTOM as the only option hides the default title and shows the
        // custom view. The up arrow enabled next is handled in onOptionsItemSelected.
        actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(text);
        actionBar.setDisplayHomeAsUpEnabled(true);


        // Older devices need a custom socket factory to enable TLS 1.1/1.2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack = null;
            try {
                // Passing null as the URL rewriter leaves request URLs unchanged, so only the
                // socket factory differs from the default stack.
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // If the TLS factory cannot be built, the plain stack is used so the queue is
                // still created; the next catch does the same.
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, (HttpStack) hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(this);

        }

        mydb = new DbHelper(this);
        // Column 1 is read as the username and column 2 as the password, without moving the
        // cursor, so query_user must return it already on a row. The values are kept in locals
        // that getParams captures.
        Cursor res = mydb.query_user();
        String username = res.getString(1);
        String password   = res.getString(2);
        res.close();

        // Without a connection no request is made and the retry dialog shows at once.
        if (isNetworkAvailable()) {

            // Volley delivers the response and error callbacks on the main thread after onCreate
            // has returned. By then dialog_load below has been assigned, so the listeners can
            // dismiss it even though the dialog is built after the request is queued.
            request = new StringRequest(Request.Method.POST, apiUrl.url_my_panels , new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject=new JSONObject(response);
                        // A missing response_mypanels key, a body that is not JSON, or an empty
                        // array (getJSONObject(0) then throws) end in the catch. The catch logs
                        // the error, and the loading dialog is still dismissed.
                        jsonArray1 = jsonObject.getJSONArray("response_mypanels");
                        int jsonArray_count=jsonArray1.length();

                        // The server returns a single entry with sp_id "false" when there are no panels
                        if(!jsonArray1.getJSONObject(0).getString("sp_id").equals("false")){

                            // The arrays are sized to the response, e.g. two panels give arrays of
                            // length 2 indexed 0 and 1.
                            sp_id = new String[jsonArray_count];
                            name = new String[jsonArray_count];
                            type = new String[jsonArray_count];
                            send_ticket = new String[jsonArray_count];
                            fullname = new String[jsonArray_count];


                            for (int i = 0; i < jsonArray_count; i++) {

                                JSONObject jsonobject = jsonArray1.getJSONObject(i);

                                sp_id[i] = jsonobject.getString("sp_id");
                                name[i] = jsonobject.getString("name");
                                fullname[i] = jsonobject.getString("fullname");
                                type[i] = jsonobject.getString("type");
                                send_ticket[i] = jsonobject.getString("send_ticket");

                                // CustomListt stores these arrays themselves, so values written
                                // later in this loop are seen by the adapter; after the loop every
                                // index is set.
                                CustomListt adapter = new CustomListt(Mypanels.this, sp_id, name, fullname, type,send_ticket);
                                listView.setAdapter(adapter);

                            }

                        }else{

                            // The marker entry means no panels; only a toast is shown and the list
                            // keeps no rows.
                            Toast.makeText(Mypanels.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or HTTP error closes the loading dialog and offers a retry.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            })  {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("username", username);
                    params.put("password", password);

                    return params;
                }
            };

            requestQueue.add(request);

            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The negative button starts MainActivity; the queued request is not cancelled here.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intt = new Intent(Mypanels.this,MainActivity.class);
                    startActivity(intt);
                }
            });

            dialog_load.show();
        }else{
            dialog_connection();
        }



    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            // The home id is the up arrow enabled in onCreate and is handled like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Binds the parallel arrays to list_my_panels rows. The sp_id array is the list passed to
     * ArrayAdapter, so its length sets the row count, and the other arrays must be at least as
     * long.
     */
    class CustomListt extends ArrayAdapter<String> {

        private Activity context;
        private String[] arr_sp_id;
        private String[]  arr_name;
        private String[] arr_fullname;
        private String[]  arr_type;
        private String[]  arr_send_ticket;



        public CustomListt(Activity context, String[] arr_sp_id, String[] arr_name, String[] arr_fullname, String[] arr_type, String[] arr_send_ticket) {
            super(context, R.layout.list_my_panels, arr_sp_id);

            this.context = context;
            this.arr_sp_id = arr_sp_id;
            this.arr_name = arr_name;
            this.arr_fullname = arr_fullname;
            this.arr_type = arr_type;
            this.arr_send_ticket = arr_send_ticket;

        }

        @Override
        public View getView(int position, View view, final ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated on each call, so hiding the ticket area below affects only
            // this row and never needs undoing for others.
            View listViewItem = inflater.inflate(R.layout.list_my_panels, null, true);

            TextView tv_type = (TextView) listViewItem.findViewById(R.id.title);
            TextView tv_fullname = (TextView) listViewItem.findViewById(R.id.name);
            Button  send_ticket = (Button) listViewItem.findViewById(R.id.send_ticket);
            LinearLayout  ln_send_ticket = (LinearLayout) listViewItem.findViewById(R.id.ln_send_ticket);

            // The row shows the panel's name and type; fullname is only passed on to Ticket.
            tv_fullname.setText(arr_name[position]);
            tv_type.setText(arr_type[position]);


            // Only the exact string "0" hides the ticket area; any other value leaves it visible.
            if(arr_send_ticket[position].equals("0")){

                ln_send_ticket.setVisibility(View.GONE);

            }
            // The listener is attached even when the area is hidden. It captures this row's
            // position, so a tap opens Ticket with this panel's sp_id and its fullname as sp_name.
            send_ticket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Mypanels.this, Ticket.class);
                    intent.putExtra("sp_id", arr_sp_id[position]);
                    intent.putExtra("sp_name", arr_fullname[position]);
                    startActivity(intent);

                }
            });


            return listViewItem;

        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * True only when there is an active network and it reports connected; no active network gives
     * null and so false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a dialog that cannot be cancelled. Its retry button finishes this activity and starts
     * it again with the intent that launched it, so onCreate runs the whole load again.
     */
    private void dialog_connection() {
        di = new Dialog(Mypanels.this);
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
        di.setCancelable(false);
        di.show();
    }
}
