/*
 * Shows the user's liked questions with a lesson filter. onCreate wires the search button and
 * calls load_lesson, whose listener fills the spinner and keeps sp_id_lesson parallel to its rows,
 * then lists the questions of all lessons with load_list("0"). Each search maps the spinner
 * position to a lesson id and calls load_list again, which replaces the list adapter every time.
 * The spinner rows and sp_id_lesson must keep the same length and order, since only the index
 * links a title to its id.
 */
package com.zalbedor;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The user's liked questions, filtered by lesson. Each row shows the test name and lesson and the
 * question's HTML in a WebView, as Notes does.
 */
public class FavoriteQ extends ScreenActivity {
    // Lesson ids parallel to the spinner rows; index 0 is "all lessons" ("0").
    private String[] sp_id_lesson = new String[]{"0"};

    ListView listView;
    Spinner sp_lesson;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.favorite_q_main);
        set_title("سوالات مورد علاقه");
        make_queue();
        read_user().close();

        listView = (ListView) findViewById(R.id.list);
        sp_lesson = (Spinner) findViewById(R.id.sp_lesson);
        Button btn_search = (Button) findViewById(R.id.btn_search);

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position N maps to sp_id_lesson[N]: position 0 sends "0" for all lessons, and
                // position 2 sends the id of the server's second lesson.
                load_list(sp_id_lesson[sp_lesson.getSelectedItemPosition()]);
            }
        });

        load_lesson();
    }

    /**
     * url_favorite_load_lesson: response_lesson[] {id ("false" when none), title}. Then loads the
     * questions of all lessons.
     */
    private void load_lesson() {
        load(apiUrl.url_favorite_load_lesson, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                // The default single row keeps the all-lessons choice when the server has no
                // lessons or the reply fails to parse.
                String[] titles = new String[]{"همه دروس"};
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_lesson");
                    int count = jsonArray.length();
                    // Only the first entry is checked for the false marker; an empty array throws
                    // JSONException here and the defaults are kept.
                    if (!jsonArray.getJSONObject(0).getString("id").equals("false")) {
                        // Slot 0 is kept for all lessons, so the server's lessons shift up one:
                        // three lessons give arrays of four, with lesson i landing at i + 1.
                        sp_id_lesson = new String[count + 1];
                        titles = new String[count + 1];
                        sp_id_lesson[0] = "0";
                        titles[0] = "همه دروس";
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            sp_id_lesson[i + 1] = jo.getString("id");
                            titles[i + 1] = jo.getString("title");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is set after the try, so the spinner is filled on success and on failure
                // alike.
                sp_lesson.setAdapter(new ArrayAdapter<String>(FavoriteQ.this, android.R.layout.simple_spinner_dropdown_item, titles));
                // Starts with every liked question, matching the spinner's initial row 0.
                load_list("0");
            }
        });
    }

    /**
     * url_favoriteq_search POST lesson_id ("0" for all): response_favorite[] {q_id ("false" when
     * none), question (HTML), test_name, lesson}.
     */
    private void load_list(final String lesson_id) {
        load(apiUrl.url_favoriteq_search, Collections.singletonMap("lesson_id", lesson_id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_favorite");
                    int count = jsonArray.length();
                    // The empty defaults make the no-result path set an empty adapter, which
                    // clears the rows of an earlier search.
                    String[] title = new String[0];
                    String[] question = new String[0];
                    if (!jsonArray.getJSONObject(0).getString("q_id").equals("false")) {
                        title = new String[count];
                        question = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // A missing test_name or lesson field throws JSONException, and the
                            // catch leaves the previous adapter in place.
                            title[i] = "آزمون: " + jo.getString("test_name") + " - " + jo.getString("lesson");
                            question[i] = jo.getString("question");
                        }
                    } else {
                        Toast.makeText(FavoriteQ.this, "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                    }
                    listView.setAdapter(new CustomListt(FavoriteQ.this, title, question));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs after the try and catch, so every reply closes the dialog.
                dialog_load.dismiss();
            }
        });
    }

    /**
     * Rows over two parallel arrays: the title line and the question's HTML.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        /**
         * arr_title doubles as the adapter's list, so it sets the row count; arr_question is read
         * at the same position and must be at least as long.
         */
        private String[] arr_title;
        private String[] arr_question;

        public CustomListt(Activity context, String[] arr_title, String[] arr_question) {
            super(context, R.layout.list_favorite_q, arr_title);
            this.context = context;
            this.arr_title = arr_title;
            this.arr_question = arr_question;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A new row is inflated on every call, ignoring convertView; with a null parent the
            // attach flag has no effect and the row itself is returned.
            View rowView = context.getLayoutInflater().inflate(R.layout.list_favorite_q, null, true);
            TextView tv_title = (TextView) rowView.findViewById(R.id.tv_title);
            WebView wb_question = (WebView) rowView.findViewById(R.id.wb_question);
            tv_title.setText(arr_title[position]);
            // Uses the same font wrapper as the answer sheet but without dir=rtl; text-align right
            // alone aligns the text.
            String html = "<html><head><style type=\"text/css\">@font-face {" +
                    "font-family: MyFont;" +
                    "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")" +
                    "}" +
                    "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}" +
                    "</style></head><body>" + arr_question[position] + "</body></html>";
            wb_question.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            return rowView;
        }
    }
}
