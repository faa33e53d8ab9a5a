/*
 * Shows one textbook's details and then its files, fetched in sequence. load_details posts the
 * textbook id and fills the text views. Only for a found textbook does it call load_files, which
 * refills six parallel lists and sets a new adapter over them. Each row gets a click listener
 * while it is attached. A click maps the row's adapter position back into the lists, and open_file
 * either shows a refusal or starts Pdf. dialog_load is dismissed when the details arrive, and
 * again once the files are listed.
 */
package com.zalbedor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A textbook (content) page: its details and its files. The files are listed through
 * RecyclerViewAdapterTextbookFile in a RecyclerViewEmptySupport (its empty view shows when there
 * are none); tapping a file opens it in Pdf. Extras: textbook_id, textbook_id_number (only from
 * the textbook list).
 */
public class TextbookDetails extends ScreenActivity {
    /**
     * Read from the extra and posted unchanged by both requests; if the extra is absent it stays
     * null.
     */
    private String textbook_id;

    /**
     * The six lists are parallel: index i in each one describes the same file. open_file reads
     * a_file_src and a_file_name at the adapter position, so all six must be filled together.
     */
    private ArrayList<String> a_file_id = new ArrayList<>();
    private ArrayList<String> a_file_type = new ArrayList<>();
    private ArrayList<String> a_file_title = new ArrayList<>();
    private ArrayList<String> a_file_size = new ArrayList<>();
    private ArrayList<String> a_file_name = new ArrayList<>();
    private ArrayList<String> a_file_src = new ArrayList<>();

    TextView tv_title, tv_lesson, tv_grade, tv_type, tv_description;
    RecyclerViewEmptySupport list_file;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set_layout(R.layout.textbook_details);

        textbook_id = getIntent().getStringExtra("textbook_id");
        String textbook_id_number = getIntent().getStringExtra("textbook_id_number");

        // With textbook_id_number "123", the title is the code prefix followed by "123". Without
        // the extra, a generic details title is used.
        set_title(textbook_id_number != null ? "کد محتوا: " + textbook_id_number : "جزئیات محتوا");
        make_queue();
        // Only the side effects of read_user are needed here; what it returns is closed at once.
        read_user().close();

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_lesson = (TextView) findViewById(R.id.tv_lesson);
        tv_grade = (TextView) findViewById(R.id.tv_grade);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_description = (TextView) findViewById(R.id.tv_description);
        list_file = (RecyclerViewEmptySupport) findViewById(R.id.list_file);
        list_file.setLayoutManager(new LinearLayoutManager(this));
        list_file.setEmptyView(findViewById(R.id.tv_empty));

        // The adapter has no click handling of its own: each row gets one as it is attached.
        list_file.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // The listener is set again each time a recycled view is attached, so rows that
                // scroll back in stay clickable.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time rather than captured, so it
                        // matches whatever item the view currently shows. NO_POSITION occurs while
                        // the view is being removed or the data is changing.
                        int position = list_file.getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION)
                            open_file(position);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Clearing the listener on detach keeps a view that leaves the list from opening a
                // file.
                view.setOnClickListener(null);
            }
        });

        // Starts the request chain. The file list is requested only from inside the details
        // callback.
        load_details();
    }

    private void open_file(int position) {
        // The server sends "n" as the source of a file this user may not open.
        if (a_file_src.get(position).equals("n")) {
            Toast.makeText(TextbookDetails.this, "این فایل در دسترس شما نیست", Toast.LENGTH_LONG).show();
            return;
        }
        // Pdf receives the file's source and its name as extras.
        Intent intent = new Intent(TextbookDetails.this, Pdf.class);
        intent.putExtra("textbook_file_src", a_file_src.get(position));
        intent.putExtra("textbook_file_demo_name", a_file_name.get(position));
        startActivity(intent);
    }

    /**
     * url_textbook_details POST textbook_id: response_textbook_details[0] {textbook_id ("false"
     * when not found, then message), title, lesson, grade, type, description (HTML)}. Then loads
     * the files.
     */
    private void load_details() {
        load(apiUrl.url_textbook_details, Collections.singletonMap("textbook_id", textbook_id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog_load.dismiss();
                try {
                    // Only the first element of the array is read. A missing key or a malformed
                    // body throws JSONException, which is printed; nothing is shown, and no file
                    // request follows.
                    JSONObject jo = new JSONObject(response).getJSONArray("response_textbook_details").getJSONObject(0);
                    // A textbook_id of "false" is the not-found marker. The server's message is
                    // toasted, and the views and file list stay empty.
                    if (jo.getString("textbook_id").equals("false")) {
                        Toast.makeText(TextbookDetails.this, jo.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    tv_title.setText(jo.getString("title"));
                    tv_lesson.setText("درس: " + jo.getString("lesson"));
                    tv_grade.setText("پایه: " + jo.getString("grade"));
                    tv_type.setText("نوع: " + jo.getString("type"));
                    // The description arrives as HTML and is rendered with its markup.
                    tv_description.setText(Html.fromHtml(jo.getString("description")));
                    // Files are loaded only after the details have been parsed successfully.
                    load_files();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * url_textbook_list_file POST textbook_id: response_textbook_file[] {file_id ("false" when
     * none), file_type, file_title, file_size, file_name, file_src ("n" when not open to the user)}.
     */
    private void load_files() {
        send(apiUrl.url_textbook_list_file, Collections.singletonMap("textbook_id", textbook_id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The lists are cleared first, so a repeated response replaces the rows instead of
                // appending duplicates.
                a_file_id.clear();
                a_file_type.clear();
                a_file_title.clear();
                a_file_size.clear();
                a_file_name.clear();
                a_file_src.clear();
                try {
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_textbook_file");
                    // A first element with file_id "false" means there are no files, and the lists
                    // stay empty. An empty array makes getJSONObject(0) throw, which is caught
                    // below with the same result.
                    if (!jsonArray.getJSONObject(0).getString("file_id").equals("false")) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            a_file_id.add(jo.getString("file_id"));
                            a_file_type.add(jo.getString("file_type"));
                            a_file_title.add(jo.getString("file_title"));
                            a_file_size.add(jo.getString("file_size"));
                            a_file_name.add(jo.getString("file_name"));
                            a_file_src.add(jo.getString("file_src"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A new adapter is set even after a parse error, so an empty result shows
                // tv_empty.
                list_file.setAdapter(new RecyclerViewAdapterTextbookFile(TextbookDetails.this,
                        a_file_id, a_file_type, a_file_title, a_file_size, a_file_name, a_file_src));
                dialog_load.dismiss();
            }
        });
    }
}
