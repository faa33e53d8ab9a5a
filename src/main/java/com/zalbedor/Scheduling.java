package com.zalbedor;

import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Study planning. It has no route of its own: the dashboard only stores the
 * check_planning flag (user_scheduling) that shows the drawer item. The planning is a feature of
 * the user's packages, so this screen lists the planning entry of each of the user's packages that
 * has one, from the package list PackageListTab also reads.
 */
public class Scheduling extends ScreenActivity {
    ListView listView;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.scheduling_main);
        set_title("برنامه ریزی درسی");
        make_queue();
        read_user().close();

        listView = (ListView) findViewById(R.id.list);

        load_planning();
    }

    /**
     * url_package_list: response_package[] {package_id ("false" when none), title, planning
     * ("ندارد" or "0" when the package has no planning), date_expire}.
     */
    private void load_planning() {
        load(apiUrl.url_package_list, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_package");
                    ArrayList<String> rows = new ArrayList<String>();
                    if (!jsonArray.getJSONObject(0).getString("package_id").equals("false")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            String planning = jo.getString("planning").trim();
                            if (!planning.equals("ندارد") && !planning.equals("0"))
                                rows.add(jo.getString("title") + "\nبرنامه ریزی: " + planning + "\nتاریخ انقضا: " + jo.getString("date_expire"));
                        }
                    }
                    if (rows.size() == 0)
                        Toast.makeText(Scheduling.this, "برنامه ریزی درسی در بسته های شما وجود ندارد", Toast.LENGTH_LONG).show();
                    listView.setAdapter(new ArrayAdapter<String>(Scheduling.this, android.R.layout.simple_list_item_1, rows));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog_load.dismiss();
            }
        });
    }
}
