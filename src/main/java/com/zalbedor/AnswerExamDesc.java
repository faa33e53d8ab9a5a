/*
 * Shows the answer key of one descriptive exam. onCreate reads the extras and sets up the request
 * queue. load_answer then posts exam_id through the inherited load helper. Its listener joins
 * every question and answer into one HTML page, hands it to the WebView and closes the loading
 * dialog on every path.
 */
package com.zalbedor;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Answer sheet of a descriptive exam, opened from ResultExamDesc: every question with its
 * descriptive answer, all in one WebView. Extras: exam_id, test_id, test_name, lesson, type_test.
 */
public class AnswerExamDesc extends ScreenActivity {
    /**
     * Kept as a field because load_answer reads it after onCreate has returned.
     */
    private String exam_id;

    WebView wb_answer;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.answer_exam_desc);

        exam_id = getIntent().getStringExtra("exam_id");
        String test_name = getIntent().getStringExtra("test_name");
        String lesson = getIntent().getStringExtra("lesson");

        set_title("پاسخنامه تشریحی");
        make_queue();
        read_user().close();

        TextView tv_test_name = (TextView) findViewById(R.id.tv_test_name);
        // A missing extra is concatenated as the text null rather than failing.
        tv_test_name.setText("آزمون: " + test_name + " - " + lesson);
        wb_answer = (WebView) findViewById(R.id.wb_answer);

        load_answer();
    }

    /**
     * url_exam_desc_answer POST exam_id: response_test_question[] {q_id ("false" when none),
     * question (HTML), answer (HTML)}.
     */
    private void load_answer() {
        load(apiUrl.url_exam_desc_answer, Collections.singletonMap("exam_id", exam_id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_test_question");
                    // Only the first entry is checked for the false marker. An empty array makes
                    // getJSONObject(0) throw JSONException, which the catch below prints, leaving
                    // the WebView blank.
                    if (jsonArray.getJSONObject(0).getString("q_id").equals("false")) {
                        Toast.makeText(AnswerExamDesc.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    } else {
                        StringBuilder body = new StringBuilder();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // Each entry adds a numbered question heading, the question HTML, an
                            // answer heading, the answer HTML and a rule; i + 1 labels the first
                            // entry 1.
                            body.append("<h4>سوال ").append(i + 1).append("</h4>").append(jo.getString("question"))
                                    .append("<h4>پاسخ</h4>").append(jo.getString("answer")).append("<hr>");
                        }
                        // The font is read from the app's assets through the android_asset URL,
                        // and dir=rtl plus right alignment lays the text out right to left.
                        String html = "<html><head><style type=\"text/css\">@font-face {" +
                                "font-family: MyFont;" +
                                "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")" +
                                "}" +
                                "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}" +
                                "</style></head><body dir=\"rtl\">" + body + "</body></html>";
                        wb_answer.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This sits outside the try, so the dialog closes after a rendered page, the
                // no-result toast or a JSON error alike.
                dialog_load.dismiss();
            }
        });
    }
}
