/*
 * Shows the user's score total and history, and converts the score to credit after a confirmation.
 * onCreate builds the queue and reads the stored user before load_score, because every request
 * carries that username and password. Both requests go through ScreenActivity.load, which shows
 * dialog_load, and each listener dismisses it. A successful conversion reloads the total and the
 * list from the server.
 */
package com.zalbedor;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's score: the total, its history, and a button that turns the score into account
 * credit (the server decides how much).
 */
public class Score extends ScreenActivity {
    TextView tv_total_score;
    ListView listView;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.score_main);
        set_title("امتیازات من");
        make_queue();
        // The cursor is closed at once, since only the username and password copied into fields
        // are needed here.
        read_user().close();

        tv_total_score = (TextView) findViewById(R.id.tv_total_score);
        listView = (ListView) findViewById(R.id.list);
        Button btn_convert = (Button) findViewById(R.id.btn_convert);

        btn_convert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Score.this);
                builder.setMessage("امتیاز شما به اعتبار حساب تبدیل شود؟");
                builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button converts; "خیر" has no listener and just closes
                        // the dialog.
                        convert_score();
                    }
                });
                builder.setNegativeButton("خیر", null);
                builder.show();
            }
        });

        // Runs on every creation, including after the no-connection dialog's retry restarts the
        // screen.
        load_score();
    }

    /**
     * url_user_score_list: total_score, response_score[] {score_id ("false" when empty), title,
     * score, date}.
     */
    private void load_score() {
        load(apiUrl.url_user_score_list, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The total is set before the history is parsed, so it shows even when the
                    // history is empty.
                    tv_total_score.setText("امتیاز شما: " + jsonObject.getString("total_score"));
                    JSONArray jsonArray = jsonObject.getJSONArray("response_score");
                    int count = jsonArray.length();
                    // Defaults to no rows, so a reload with an empty history clears the old list
                    // instead of keeping it.
                    String[] rows = new String[0];
                    // The server marks an empty history with one entry whose score_id is "false";
                    // if the array itself is empty, getJSONObject(0) throws a JSONException, which
                    // is caught below and leaves the list as it was.
                    if (!jsonArray.getJSONObject(0).getString("score_id").equals("false")) {
                        rows = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // Each row puts the title and score on the first line and the date on
                            // the second.
                            rows[i] = jo.getString("title") + "   " + jo.getString("score") + " امتیاز \n" + jo.getString("date");
                        }
                    } else {
                        Toast.makeText(Score.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    }
                    listView.setAdapter(new ArrayAdapter<String>(Score.this, android.R.layout.simple_list_item_1, rows));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dismissed after parsing even when the JSON fails; network errors are closed by
                // dismiss_load instead.
                dialog_load.dismiss();
            }
        });
    }

    /**
     * url_user_score_convert: success ("true"), message.
     */
    private void convert_score() {
        load(apiUrl.url_user_score_convert, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed first because load_score, which runs on success, replaces dialog_load
                // with a new dialog. A later dismiss would close the new dialog and leave this one
                // open.
                dialog_load.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Toast.makeText(Score.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    // Only the exact string "true" triggers a reload, but the server's message is
                    // shown either way.
                    if (jsonObject.getString("success").equals("true"))
                        load_score();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
