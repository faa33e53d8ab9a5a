/*
 * Loads the FAQ once when the screen opens and lists each entry as a two-line row, question above
 * answer. The request is queued first and the loading dialog shown after it. Volley hands the
 * response to the main thread only after onCreate returns, and the listener then fills the list
 * and closes the dialog.
 */
package com.zalbedor;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frequently asked questions: the question/answer pairs from url_faq in a list.
 */
public class FAQ extends ScreenActivity {
    ListView listView;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.list_message_main);
        listView = (ListView) findViewById(R.id.list);

        set_title("سوالات متداول");
        make_queue();
        read_user().close();

        if (isNetworkAvailable()) {
            // No parameters are posted; the request goes through the inherited user_request, and
            // dismiss_load supplies the error listener.
            requestQueue.add(user_request(apiUrl.url_faq, Collections.<String, String>emptyMap(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // A missing response_faq key or field throws JSONException; the catch
                        // prints it and the list stays as it was.
                        JSONArray jsonArray = new JSONObject(response).getJSONArray("response_faq");
                        ArrayList<Map<String, String>> rows = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Map<String, String> row = new HashMap<>();
                            row.put("question", obj.getString("question"));
                            row.put("answer", obj.getString("answer"));
                            rows.add(row);
                        }
                        // There is no false marker here: an empty array just means no rows, so the
                        // toast shows and an empty adapter is still set.
                        if (rows.isEmpty()) {
                            Toast.makeText(FAQ.this, " موردی پیدا نشد", Toast.LENGTH_LONG).show();
                        }
                        // The from and to arrays pair by index: question goes to text1 and answer
                        // to text2.
                        listView.setAdapter(new SimpleAdapter(FAQ.this, rows, android.R.layout.simple_list_item_2,
                                new String[]{"question", "answer"}, new int[]{android.R.id.text1, android.R.id.text2}));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, dismiss_load()));
            // Here "بازگشت" closes the dialog and this screen.
            show_load("در حال بارگذاری", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing from the dialog also leaves this screen; the queued request is not
                    // cancelled here.
                    dialog_load.dismiss();
                    finish();
                }
            });
        } else {
            dialog_connection();
        }
    }
}
