/*
 * Shows one of two panels in a single layout according to the selected tab, and reloads that
 * panel's list from the server on each switch. Requests go through the inherited load helper, and
 * every response handler here dismisses dialog_load itself. pay_id is filled in step with the
 * basket rows, so a tapped row's position selects the id to delete; a successful delete reloads
 * the basket to keep the two aligned. Paying the basket and adding credit share go_to_gateway,
 * which opens the returned url_pay with ACTION_VIEW.
 */
package com.zalbedor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Payments, two tabs in one layout. Tab 1: the basket (tests and packages added to it), an item
 * removed on tap, the whole basket paid through the gateway. Tab 2: the account credit, its
 * history, and adding credit through the gateway. The gateway address the server returns opens in
 * the browser. Extra gototab ("tab1"/"tab2") picks the tab.
 */
public class Payment extends ScreenActivity {
    /**
     * One id per basket row, in the same order as the rows; an empty array when the basket is
     * empty.
     */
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
        set_layout(R.layout.payment_main);
        set_title("پرداخت ها");
        make_queue();
        // The returned Cursor is not used here and is closed at once.
        read_user().close();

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
                        // position indexes pay_id, which load_basket filled in row order. The
                        // delete is sent only after the user confirms.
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
                // No extra parameters are sent; btn_pay is enabled only when load_basket found
                // items.
                Map<String, String> params = new HashMap<String, String>();
                go_to_gateway(apiUrl.url_pay_order, params);
            }
        });

        btn_charge_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked; the trimmed text, e.g. "50000", is sent unchanged as
                // price.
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
                // This also fires for a programmatic select(), which is how the gototab extra
                // reaches show_tab(1).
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
            // Selecting tab 1 fires onTabSelected, which loads the credit panel. Any other gototab
            // value, or none, leaves the basket showing.
            tabLayout.getTabAt(1).select();
        } else {
            // Tab 0 is already selected, and selecting it again would not fire onTabSelected, so
            // the basket is shown directly.
            show_tab(0);
        }
    }

    private void show_tab(int position) {
        // Switching tabs always reloads from the server, so returning to a tab refreshes it.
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
        load(apiUrl.url_pay_list_basket, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_basket");
                    int count = jsonArray.length();
                    // The server marks an empty basket with an entry whose pay_id is the text
                    // "false", so only entry 0 is checked.
                    if (jsonArray.getJSONObject(0).getString("pay_id").equals("false")) {
                        pay_id = new String[0];
                        // An empty adapter clears rows left from an earlier load, for example
                        // after the last item is deleted.
                        list_basket.setAdapter(new ArrayAdapter<String>(Payment.this, android.R.layout.simple_list_item_1, new String[0]));
                        // Disabled so an empty basket can't be sent to the gateway.
                        btn_pay.setEnabled(false);
                        Toast.makeText(Payment.this, "سبد خرید شما خالی است", Toast.LENGTH_LONG).show();
                    } else {
                        pay_id = new String[count];
                        String[] rows = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            pay_id[i] = jo.getString("pay_id");
                            // Builds a two-line row: the title, then the price followed by the
                            // currency word.
                            rows[i] = jo.getString("title") + "\n" + jo.getString("price") + " تومان ";
                        }
                        list_basket.setAdapter(new ArrayAdapter<String>(Payment.this, android.R.layout.simple_list_item_1, rows));
                        btn_pay.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed after parsing, even when parsing failed, so the progress dialog does
                // not stay up.
                dialog_load.dismiss();
            }
        });
    }

    /**
     * url_pay_charge_list: total_charge, response_charge[] {charge_id ("false" when empty), price,
     * date, description}.
     */
    private void load_charge() {
        load(apiUrl.url_pay_charge_list, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Set before the history is parsed, so the total appears even if the history
                    // entries fail to parse.
                    tv_charge.setText("اعتبار حساب: " + jsonObject.getString("total_charge") + " تومان ");
                    JSONArray jsonArray = jsonObject.getJSONArray("response_charge");
                    int count = jsonArray.length();
                    // Defaults to empty, so the "false" marker clears the list instead of showing
                    // a row.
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
        });
    }

    /**
     * url_pay_delete POST pay_id: success ("true"), message.
     */
    private void delete_item(final String id) {
        // The single-entry map carries the id of the confirmed row.
        load(apiUrl.url_pay_delete, Collections.singletonMap("pay_id", id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Toast.makeText(Payment.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    // Reloading on success rebuilds pay_id and the rows together, so later
                    // positions still map to the right ids. On failure the list is left as it was.
                    if (jsonObject.getString("success").equals("true"))
                        load_basket();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * url_pay_order (the basket) or url_charge_add (with price): success ("true"), message,
     * url_pay (the gateway address, opened in the browser).
     */
    private void go_to_gateway(String url, final Map<String, String> extra_params) {
        // url decides whether the basket or a credit top-up is charged; extra_params carries price
        // only for the latter.
        load(url, extra_params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Toast.makeText(Payment.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    // url_pay is opened only when success is "true"; the message toast shows
                    // either way.
                    if (jsonObject.getString("success").equals("true")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(jsonObject.getString("url_pay")));
                        // Neither list is refreshed here; switching tabs reloads them.
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
