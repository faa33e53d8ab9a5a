package com.zalbedor;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Payments, two tabs in one layout. Tab 1: the basket (tests and packages added to it), an item
 * removed on tap, the whole basket paid through the gateway. Tab 2: the account credit, its
 * history, and adding credit through the gateway. The gateway address the server returns opens in
 * the browser. Extra gototab ("tab1"/"tab2") picks the tab.
 */
public class Payment extends AppCompatActivity {
    private StringRequest request;
    private RequestQueue requestQueue;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    ProgressDialog dialog_load;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    private String username, password;
    private String[] pay_id;

    LinearLayout ln_basket, ln_charge;
    ListView list_basket, list_charge;
    TextView tv_charge;
    EditText et_price;
    Button btn_pay;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_main);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar = getSupportActionBar();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText("پرداخت ها");
        textView.setTextSize(21);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(font);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Older devices need a socket factory that enables newer TLS versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack stack = null;
            try {
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(this, (HttpStack) stack);
        } else {
            requestQueue = Volley.newRequestQueue(this);
        }

        mydb = new DbHelper(this);
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();

        ln_basket = (LinearLayout) findViewById(R.id.ln_basket);
        ln_charge = (LinearLayout) findViewById(R.id.ln_charge);
        list_basket = (ListView) findViewById(R.id.list_basket);
        list_charge = (ListView) findViewById(R.id.list_charge);
        tv_charge = (TextView) findViewById(R.id.tv_charge);
        et_price = (EditText) findViewById(R.id.et_price);
        btn_pay = (Button) findViewById(R.id.btn_pay);
        Button btn_charge_add = (Button) findViewById(R.id.btn_charge_add);

        list_basket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Payment.this);
                builder.setMessage("این مورد از سبد خرید حذف شود؟");
                builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        delete_item(pay_id[position]);
                    }
                });
                builder.setNegativeButton("خیر", null);
                builder.show();
            }
        });

        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                go_to_gateway(apiUrl.url_pay_order, params);
            }
        });

        btn_charge_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String price = et_price.getText().toString().trim();
                if (price.equals("")) {
                    Toast.makeText(Payment.this, "مبلغ را وارد کنید", Toast.LENGTH_LONG).show();
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("price", price);
                go_to_gateway(apiUrl.url_charge_add, params);
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                show_tab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //go to tab from outside of the activity
        if (getIntent().getExtras() != null && "tab2".equals(getIntent().getExtras().getString("gototab"))) {
            tabLayout.getTabAt(1).select();
        } else {
            show_tab(0);
        }
    }

    private void show_tab(int position) {
        ln_basket.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        ln_charge.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        if (position == 0)
            load_basket();
        else
            load_charge();
    }

    /**
     * url_pay_list_basket: response_basket[] {pay_id ("false" when empty), title, price}.
     */
    private void load_basket() {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_pay_list_basket, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_basket");
                    int count = jsonArray.length();
                    if (jsonArray.getJSONObject(0).getString("pay_id").equals("false")) {
                        pay_id = new String[0];
                        list_basket.setAdapter(new ArrayAdapter<String>(Payment.this, android.R.layout.simple_list_item_1, new String[0]));
                        btn_pay.setEnabled(false);
                        Toast.makeText(Payment.this, "سبد خرید شما خالی است", Toast.LENGTH_LONG).show();
                    } else {
                        pay_id = new String[count];
                        String[] rows = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            pay_id[i] = jo.getString("pay_id");
                            rows[i] = jo.getString("title") + "\n" + jo.getString("price") + " تومان ";
                        }
                        list_basket.setAdapter(new ArrayAdapter<String>(Payment.this, android.R.layout.simple_list_item_1, rows));
                        btn_pay.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    /**
     * url_pay_charge_list: total_charge, response_charge[] {charge_id ("false" when empty), price,
     * date, description}.
     */
    private void load_charge() {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_pay_charge_list, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    tv_charge.setText("اعتبار حساب: " + jsonObject.getString("total_charge") + " تومان ");
                    JSONArray jsonArray = jsonObject.getJSONArray("response_charge");
                    int count = jsonArray.length();
                    String[] rows = new String[0];
                    if (!jsonArray.getJSONObject(0).getString("charge_id").equals("false")) {
                        rows = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            rows[i] = jo.getString("date") + "   " + jo.getString("price") + " تومان \n" + jo.getString("description");
                        }
                    }
                    list_charge.setAdapter(new ArrayAdapter<String>(Payment.this, android.R.layout.simple_list_item_1, rows));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    /**
     * url_pay_delete POST pay_id: success ("true"), message.
     */
    private void delete_item(final String id) {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, apiUrl.url_pay_delete, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Toast.makeText(Payment.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    if (jsonObject.getString("success").equals("true"))
                        load_basket();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);
                params.put("pay_id", id);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    /**
     * url_pay_order (the basket) or url_charge_add (with price): success ("true"), message,
     * url_pay (the gateway address, opened in the browser).
     */
    private void go_to_gateway(String url, final Map<String, String> extra_params) {
        if (!isNetworkAvailable()) {
            dialog_connection();
            return;
        }
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Toast.makeText(Payment.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    if (jsonObject.getString("success").equals("true")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(jsonObject.getString("url_pay")));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>(extra_params);
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        requestQueue.add(request);
        show_load();
    }

    private void show_load() {
        dialog_load = new ProgressDialog(Payment.this);
        dialog_load.setMessage("در حال بارگذاری");
        dialog_load.setCancelable(false);
        dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Payment.this, MainActivity.class);
                startActivity(intent);
            }
        });
        dialog_load.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void dialog_connection() {
        di = new Dialog(Payment.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button button = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myintentretry = getIntent();
                finish();
                startActivity(myintentretry);
            }
        });
        di.setCancelable(false);
        di.show();
    }
}
