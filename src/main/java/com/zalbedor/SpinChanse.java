/*
 * Runs the chance wheel screen. After the user is read and the queue is made, onCreate loads the
 * discount codes already won, and each tap of the spin button sends one spin request. The server
 * decides the outcome; the screen only shows its message and, after a successful spin, reloads the
 * list so that a newly won code appears. Both requests share dialog_load through
 * ScreenActivity.load.
 */
package com.zalbedor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chance wheel. The spin button asks the server for a spin and shows what it won; below it,
 * the discount codes the user has won. The caller's gototab ("tab1") is this one screen.
 */
public class SpinChanse extends ScreenActivity {
    TextView tv_result;
    ListView listView;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.spin_chanse);
        set_title("گردونه شانس");
        make_queue();
        // Only the username and password are needed, so the user cursor is closed straight away.
        read_user().close();

        tv_result = (TextView) findViewById(R.id.tv_result);
        listView = (ListView) findViewById(R.id.list);
        Button btn_spin = (Button) findViewById(R.id.btn_spin);

        btn_spin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a spin is pending, the loading dialog cannot be cancelled and blocks
                // further taps until the response dismisses it.
                spin();
            }
        });

        load_discount();
    }

    /**
     * url_spin_discount: response_discount[] {discount_id ("false" when none), title, code,
     * date_expire}.
     */
    private void load_discount() {
        load(apiUrl.url_spin_discount, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_discount");
                    int count = jsonArray.length();
                    // Starts with no rows, so a reload with no codes replaces the old list. Unlike
                    // Score, no toast is shown for the empty case.
                    String[] rows = new String[0];
                    // An entry whose discount_id is "false" is the server's marker for no codes
                    // won.
                    if (!jsonArray.getJSONObject(0).getString("discount_id").equals("false")) {
                        rows = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // Each row shows three lines: the title, the code and its expiry.
                            rows[i] = jo.getString("title") + "\nکد تخفیف: " + jo.getString("code") + "\nتاریخ انقضا: " + jo.getString("date_expire");
                        }
                    }
                    listView.setAdapter(new ArrayAdapter<String>(SpinChanse.this, android.R.layout.simple_list_item_1, rows));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after parsing, even when the JSON fails, so the dialog never stays open
                // after a response.
                dialog_load.dismiss();
            }
        });
    }

    /**
     * url_spin_chanse: success ("true" when a spin was made), message (what it won, or why no spin).
     */
    private void spin() {
        load(apiUrl.url_spin_chanse, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing because load_discount, called on success, replaces
                // dialog_load with a new dialog.
                dialog_load.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The message is shown whether or not a spin was made, so the reason for a
                    // refusal is visible to the user.
                    tv_result.setText(jsonObject.getString("message"));
                    if (jsonObject.getString("success").equals("true"))
                        load_discount();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
