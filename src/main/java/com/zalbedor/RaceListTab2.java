/*
 * Shows a paged list of races fetched from a server, and lets the user open a race's details, read
 * its comments and post a comment. onCreateView builds a Volley queue, reads the stored username
 * and password through DbHelper and calls load_race with page "0". Each list response fills static
 * parallel arrays that CustomListt turns into rows, and it may build numbered page buttons whose
 * shared listener calls load_race again. Tapping a row opens dialog_details_race, tapping a row's
 * comment count opens dialog_race_comment, and both dialogs' send buttons call send_comment. Every
 * request is a POST carrying the stored credentials, and its callbacks hide a loading indicator on
 * both success and error.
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
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaceListTab2 extends Fragment {
    ListView listView;
    private Typeface font_iransans;
    /**
     * Set from the activity's application context in onCreateView; being static, it is shared by
     * every instance of this fragment.
     */
    private static Context context_my;
    /**
     * Parallel arrays indexed by list position, replaced as a whole by each load_race response
     * that has races. They are static, so every instance of this fragment sees the latest page. A
     * row tap passes race_id[position] to dialog_details_race.
     */
    private static String[] race_id;
    private static String[] q_number;
    private static String[] question_id;
    private static String[] winner;
    private static String[] count_user;
    private static String[] custom_color;
    private static String[] count_comment;
    private static String[] date;

    /**
     * Shared by load_race and send_comment. Each call replaces it with a new ProgressDialog after
     * queuing its request, and that request's callbacks dismiss whichever dialog the field holds
     * when they run.
     */
    ProgressDialog dialog_load;
    /**
     * Holds the offline dialog built by dialog_connection.
     */
    private Dialog di;
    /**
     * Kept as fields rather than locals so that send_comment's confirm button can dismiss them.
     * Each stays null until its dialog is first opened.
     */
    private Dialog di_details_race;
    private Dialog di_race_comment;
    /**
     * Scratch fields reused by every request. isNetworkAvailable overwrites the connectivity pair,
     * and each load overwrites request and jsonObject, so none of them carries meaning from one
     * call to the next.
     */
    private NetworkInfo activeNetworkInfo;
    private RequestQueue requestQueue;
    private ConnectivityManager connectivityManager;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private StringRequest request;
    /**
     * Filled in step by dialog_race_comment from the comment response and handed to
     * CustomListComment; index i of each array describes the same comment.
     */
    private String[] avatar_comment;
    private String[] message_comment;
    private String[] message_comment_admin;
    private String[] name_comment;
    private String[] date_comment;
    private String[] ar_winner_name;
    private String[] ar_winner_time;
    private String[] ar_winner_degree;
    private String[] ar_winner_avatar;
    /**
     * Supplies the four endpoint URLs used by load_race, dialog_details_race, dialog_race_comment
     * and send_comment.
     */
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Read once in onCreateView and added to the form parameters of every request.
     */
    private String username, password;


    DbHelper mydb;
    private int page_num=0;
    /**
     * Holds the numbered page buttons. Each child's id equals its index, which the shared listener
     * relies on to find the tapped button and its page.
     */
    private LinearLayout ln_counter;
    /**
     * Shown when the server lists pages and hidden when it reports "false".
     */
    private LinearLayout ln_paging;
    /**
     * Empty-state view, shown when the first entry of the list response has race_id "false".
     */
    private LinearLayout ln_count_test;

    /**
     * Inflates the layout, picks a Volley stack by API level, loads the credentials, wires row
     * taps and starts the first page load. load_race must come last, because its request uses both
     * requestQueue and the credentials set above it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.raceq_main, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);
        ln_count_test = (LinearLayout) rootView.findViewById(R.id.ln_count);
        ln_paging = (LinearLayout) rootView.findViewById(R.id.ln_paging);
        ln_counter = (LinearLayout) rootView.findViewById(R.id.ln_answer);

        // API 16-19 use a custom TLS socket factory for requests
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack;
            try {
                // If building the factory fails, either catch falls back to a default HurlStack,
                // so the queue is still created on these API levels.
                stack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), stack);
        } else {
            // All other API levels use Volley's default stack.
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        context_my = getActivity().getApplicationContext();
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        mydb = new DbHelper(getActivity());

        // Columns 1 and 2 of the user cursor hold the username and password. They are copied into
        // fields before the cursor is closed, because the cursor cannot be read after close.
        Cursor cursor_user = mydb.query_user();
        username = cursor_user.getString(1);
        password = cursor_user.getString(2);
        cursor_user.close();

        // position indexes the static race_id array from the last load_race response, so a tap
        // opens the details of the race shown in that row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dialog_details_race(race_id[position]);
            }
        });

        // The first load sends page number "0". The page buttons later send their index plus one,
        // so the first button sends "1".
        load_race("0");
        return rootView;
    }

    /**
     * Posts the page number with the credentials. On success it fills the race arrays, sets the
     * list adapter and, the first time pages are reported, builds the page buttons. When offline
     * it shows the connection dialog instead and sends nothing.
     */
    public void load_race(final String page_number) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_list,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObject = new JSONObject(response);
                                jsonArray1 = jsonObject.getJSONArray("response_race_list");
                                int i = 0;
                                int count1 = jsonArray1.length();

                                // A first entry whose race_id is "false" means there are no races,
                                // so the empty-state view is shown instead of rows. An empty array
                                // makes getJSONObject(0) throw; the catch logs that before the
                                // progress dialog is dismissed.
                                if (!jsonArray1.getJSONObject(0).getString("race_id").equals("false")) {
                                    // Fresh arrays sized to this response, so a shorter page keeps
                                    // no rows from the previous one.
                                    race_id = new String[count1];
                                    q_number = new String[count1];
                                    question_id = new String[count1];
                                    count_user = new String[count1];
                                    date = new String[count1];
                                    winner = new String[count1];
                                    custom_color = new String[count1];
                                    count_comment = new String[count1];

                                    for (i = 0; i < count1; i++) {
                                        JSONObject json_obj_comment = jsonArray1.getJSONObject(i);
                                        race_id[i] = json_obj_comment.getString("race_id");
                                        q_number[i] = json_obj_comment.getString("q_number");
                                        question_id[i] = json_obj_comment.getString("question_id");
                                        count_user[i] = json_obj_comment.getString("count_user");
                                        date[i] = json_obj_comment.getString("date");
                                        winner[i] = json_obj_comment.getString("winner");
                                        custom_color[i] = json_obj_comment.getString("color_custom");
                                        count_comment[i] = json_obj_comment.getString("count_comment");


                                        // The adapter is rebuilt on each pass over the same
                                        // arrays, which it keeps by reference. The one set on the
                                        // last pass shows all count1 rows with every field filled.
                                        CustomListt custom = new CustomListt(getActivity(), race_id, q_number, question_id, winner, count_user, date, custom_color, count_comment);
                                        listView.setAdapter(custom);

                                    }

                                    // Page info comes in a separate array. Its first entry's pages
                                    // value is either "false" or a comma-separated list.
                                    JSONArray jsonArray_page = jsonObject.getJSONArray("response_test_page");
                                    JSONObject json_obj_page = jsonArray_page.getJSONObject(0);
                                    if (!json_obj_page.getString("pages").equals("false")) {
                                        // Buttons are built only while the bar is empty. Later
                                        // page loads keep the existing buttons, whose highlight
                                        // the listener has already set.
                                        if (ln_counter.getChildCount()==0) {
                                            ln_paging.setVisibility(View.VISIBLE);
                                            String pages = json_obj_page.getString("pages");
                                            // Only the number of parts matters. For pages "a,b,c",
                                            // three buttons labelled 1, 2 and 3 are made, with ids
                                            // 0, 1 and 2.
                                            String[] ar = pages.split(",");
                                            for (i = 0; i < ar.length; i++) {
                                                final TextView tv = new TextView(getActivity());
                                                // The id equals the index so that the shared
                                                // listener can find this button's position and page
                                                // number.
                                                tv.setId(i);
                                                tv.setText(i + 1 + "");
                                                tv.setTextSize(14);
                                                tv.setWidth(80);
                                                tv.setHeight(80);
                                                tv.setGravity(Gravity.CENTER);
                                                tv.setPadding(7, 7, 7, 7);
                                                // The first button starts highlighted, matching the
                                                // page that was just loaded.
                                                if (i == 0) {
                                                    tv.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                                    tv.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                                } else {
                                                    tv.setBackgroundColor(getResources().getColor(R.color.bghead));
                                                    tv.setTextColor(getResources().getColor(R.color.colorhead));
                                                }

                                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                                layoutParams.setMargins(10, 10, 10, 10);
                                                tv.setLayoutParams(layoutParams);

                                                // One listener serves every button and tells them
                                                // apart by id.
                                                tv.setOnClickListener(listener);
                                                ln_counter.addView(tv);
                                            }

                                            // Posted so that the scroll runs after the new buttons
                                            // are laid out; fullScroll(FOCUS_RIGHT) then moves the
                                            // bar to its far right.
                                            getActivity().findViewById(R.id.hz_scroll).post(new Runnable() {
                                                public void run() {
                                                    ((HorizontalScrollView) getActivity().findViewById(R.id.hz_scroll)).fullScroll(View.FOCUS_RIGHT);
                                                }
                                            });
                                        }
                                    }else{
                                        // The server reported no pages, so the paging bar is
                                        // hidden.
                                        ln_paging.setVisibility(View.GONE);
                                    }
                                } else {
                                    ln_count_test.setVisibility(View.VISIBLE);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Placed outside the try, so a JSON error still closes the progress
                            // dialog.
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error closes the progress dialog and shows a generic
                    // error toast; the list keeps whatever rows it showed before.
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }

            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("page_number", page_number);

                    return params;
                }
            };
            requestQueue.add(request);
            // Created after the request is queued. Volley delivers its callbacks on the main
            // thread after this method returns, so dialog_load is already set when they dismiss
            // it.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The dialog is not cancelable, so only this button, a response or a network error
            // closes it.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Every request
     * method checks this first and sends nothing when it is false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Non-cancelable dialog that load_race shows when offline. Its retry button is the only
     * control, and it restarts the host activity.
     */
    private void dialog_connection() {

        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);

        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the intent that launched the activity, so the restarted activity gets the
                // same extras.
                Intent refresh = getActivity().getIntent();
                getActivity().finish(); //kill current activity
                startActivity(refresh);//re-start our activity
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Shared by every page button. It recolours all buttons so that only the tapped one is
     * highlighted, then loads the page numbered one above the button's id.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The id was set to the button's index when it was created, so comparing it with each
            // child index finds the tapped button.
            int id = v.getId();
            for (int i = 0; i < ln_counter.getChildCount(); i++) {

                TextView tv_c = (TextView) ln_counter.getChildAt(i);
                if (i == id) {
                    tv_c.setBackgroundColor(Color.parseColor("#33CC99"));
                    tv_c.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    tv_c.setBackgroundColor(Color.parseColor("#fcb017"));
                    tv_c.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            // For example, the button with id 2, labelled 3, requests page "3".
            load_race((id+1)+"");
        }
    };

    /**
     * Row adapter for the race list. The base ArrayAdapter gets arr_q_number, so that array's
     * length sets the row count. Every other array is read at the same position and must be at
     * least as long.
     */
    class CustomListt extends ArrayAdapter<String> {
        private String[] arr_race_id;
        private String[] arr_q_number;
        private String[] arr_question_id;
        private String[] arr_winner;
        private String[] arr_count_user;
        private String[] arr_custom_color;
        private String[] arr_date;
        private String[] arr_count_comment;
        private Activity context;

        /**
         * Callers must pass the arrays in this parameter order. All arrays are kept by reference,
         * so later writes to them show up in rows drawn afterwards.
         */
        public CustomListt(Activity context, String[] arr_race_id, String[] arr_q_number, String[] arr_question_id, String[] arr_winner, String[] arr_count_user, String[] arr_date, String[] arr_custom_color, String[] arr_count_comment) {
            super(context, R.layout.list_raceq, arr_q_number);
            this.context = context;
            this.arr_race_id = arr_race_id;
            this.arr_q_number = arr_q_number;
            this.arr_question_id = arr_question_id;
            this.arr_winner = arr_winner;
            this.arr_count_user = arr_count_user;
            this.arr_custom_color = arr_custom_color;
            this.arr_date = arr_date;
            this.arr_count_comment = arr_count_comment;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A fresh row is inflated for every position and the recycled view is ignored, so no
            // state from another row carries over.
            View rootView = context.getLayoutInflater().inflate(R.layout.list_raceq, null, true);
            TextView qLabel = (TextView) rootView.findViewById(R.id.tv_q_number);
            TextView tvNumber = (TextView) rootView.findViewById(R.id.tv_number);
            TextView tvWinner = (TextView) rootView.findViewById(R.id.tv_winner);
            TextView tvDate = (TextView) rootView.findViewById(R.id.tv_date);
            TextView tvCountUser = (TextView) rootView.findViewById(R.id.tv_count_user);
            TextView tvComment = (TextView) rootView.findViewById(R.id.tv_comment);


            // Color.parseColor throws IllegalArgumentException for text it does not recognise as a
            // colour, so each color_custom value must be in a form it accepts, such as "#RRGGBB".
            tvNumber.setBackgroundColor(Color.parseColor(arr_custom_color[position]+""));

            qLabel.setText(" سوال"+" "+arr_q_number[position]);
            tvNumber.setText(arr_q_number[position]);
            tvWinner.setText(arr_winner[position]);
            tvDate.setText(arr_date[position]);
            tvCountUser.setText(arr_count_user[position]);
            // The comment label and its click handler are set only when the count is not "0".
            // Tapping the label opens dialog_race_comment for this row's race.
            if (!arr_count_comment[position].equals("0")) {
                tvComment.setVisibility(View.VISIBLE);
                tvComment.setText(" "+arr_count_comment[position]+" "+"دیدگاه ");
                tvComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_race_comment(arr_race_id[position]);
                    }
                });
            }
            return rootView;
        }
    }

    /**
     * Row adapter for the comment dialog. arr_date_message backs the base adapter and sets the row
     * count, and the other four arrays are read at the same position.
     */
    class CustomListComment extends ArrayAdapter<String> {
        private String[] arr_message_comment;
        private String[] arr_message_comment_admin;
        private String[] arr_name_message;
        private String[] arr_date_message;
        private String[] arr_avatar;

        private Activity context;

        public CustomListComment(Activity context,
                                 String[] arr_message_comment,
                                 String[] arr_message_comment_admin,
                                 String[] arr_name_message,
                                 String[] arr_date_message,
                                 String[] arr_avatar) {
            super(context, R.layout.comment_test_right, arr_date_message);

            this.context = context;
            this.arr_message_comment = arr_message_comment;
            this.arr_message_comment_admin = arr_message_comment_admin;
            this.arr_date_message = arr_date_message;
            this.arr_name_message = arr_name_message;
            this.arr_avatar = arr_avatar;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated anew for each position, so the admin box shown for one comment never leaks
            // into another row.
            View rootView = inflater.inflate(R.layout.comment_test_right, null, true);

            ImageView img_profile = (ImageView) rootView.findViewById(R.id.avatar);
            TextView tv_name = (TextView) rootView.findViewById(R.id.name);
            TextView tv_date = (TextView) rootView.findViewById(R.id.date_comment);
            TextView tv_message_body = (TextView) rootView.findViewById(R.id.message_body);

            // Picasso loads the avatar URL asynchronously into this row's image view.
            Picasso.with(getActivity()).load(arr_avatar[position]).into(img_profile);
            // Comment text is parsed as HTML, so markup sent by the server is rendered rather than
            // shown literally.
            tv_message_body.setText(Html.fromHtml(arr_message_comment[position]));
            tv_date.setText(arr_date_message[position]);
            tv_name.setText(arr_name_message[position]);

            // An admin reply value of "n" means there is no reply. Any other value is shown as
            // HTML in the reply box, which is made visible only here.
            if (!arr_message_comment_admin[position].equals("n")) {
                LinearLayout ln_admin_answer = (LinearLayout) rootView.findViewById(R.id.ln_admin_answer);
                ln_admin_answer.setVisibility(View.VISIBLE);

                TextView tv_message_body_admin = (TextView) rootView.findViewById(R.id.message_body_admin);
                tv_message_body_admin.setText(Html.fromHtml(arr_message_comment_admin[position]));
            }

            return rootView;
        }
    }


    /**
     * Opens a non-cancelable details dialog at once and fills it when the details response
     * arrives. It closes through its close label, a response whose success is not "true", or the
     * confirm button after a successful send_comment. When offline the dialog still opens, but
     * only a toast is shown and no request is sent.
     */
    private void dialog_details_race(final String race_id) {
        di_details_race = new Dialog(getActivity());
        di_details_race.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_details_race.setContentView(R.layout.dialog_race_details);

        final WebView wb_question = (WebView) di_details_race.findViewById(R.id.wb_question);
        WebSettings webSettings = wb_question.getSettings();
        // JavaScript is enabled for the question HTML loaded into this view below.
        webSettings.setJavaScriptEnabled(true);

        final EditText txt_comment = (EditText) di_details_race.findViewById(R.id.txt_comment);
        ImageButton btn_send_comment = (ImageButton) di_details_race.findViewById(R.id.btn_send_comment);
        final TextView tv_lesson = (TextView) di_details_race.findViewById(R.id.tv_lesson);
        final TextView tv_grade = (TextView) di_details_race.findViewById(R.id.tv_grade);
        final TextView tv_levelq = (TextView) di_details_race.findViewById(R.id.tv_levelq);
        final TextView tv_count_user = (TextView) di_details_race.findViewById(R.id.tv_count_user);
        final TextView tv_avg_time = (TextView) di_details_race.findViewById(R.id.tv_avg_time);
        final TextView tv_correct = (TextView) di_details_race.findViewById(R.id.tv_correct);
        final TextView tv_incorrect = (TextView) di_details_race.findViewById(R.id.tv_incorrect);
        TextView tv_close_dialog = (TextView) di_details_race.findViewById(R.id.tv_close_dialog);

        final LinearLayout ln_winner = (LinearLayout) di_details_race.findViewById(R.id.ln_winner);
        final LinearLayout ln_winner1 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner1);
        final LinearLayout ln_winner2 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner2);
        final LinearLayout ln_winner3 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner3);
        final LinearLayout ln_winner4 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner4);
        final LinearLayout ln_winner5 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner5);
        // lnl_box_load hides when the response or error arrives. ln_loading is a separate overlay
        // for the video, hidden once the player reports a video size.
        final LinearLayout ln_loading = (LinearLayout) di_details_race.findViewById(R.id.lnl_box_load);
        final LinearLayout ln_cardpostal = (LinearLayout) di_details_race.findViewById(R.id.ln_cardpostal);
        final LinearLayout ln_loding = (LinearLayout) di_details_race.findViewById(R.id.ln_loading);

        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_load_details,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObject = new JSONObject(response);
                                JSONArray jsonArray_details = jsonObject.getJSONArray("response_race_details");
                                JSONObject json_obj_winner = jsonArray_details.getJSONObject(0);
                                // Only a success value of "true" fills the dialog. Otherwise the
                                // server's message is toasted and the dialog closed.
                                if (json_obj_winner.getString("success").equals("true")) {

                                    String question = json_obj_winner.getString("question");
                                    String answer = json_obj_winner.getString("answer");
                                    tv_lesson.setText(json_obj_winner.getString("lesson"));
                                    tv_grade.setText(json_obj_winner.getString("grade"));
                                    tv_levelq.setText(json_obj_winner.getString("level_q"));
                                    tv_count_user.setText(json_obj_winner.getString("count_user") + " نفر ");
                                    tv_avg_time.setText(json_obj_winner.getString("time_avg"));
                                    tv_correct.setText(json_obj_winner.getString("count_correct") + " نفر ");
                                    tv_incorrect.setText(json_obj_winner.getString("count_incorrect") + " نفر ");

                                    // Question and answer HTML are placed one after the other in a
                                    // single page. Its style loads the bundled font from assets,
                                    // right-aligns the text and scales images down to the view
                                    // width.
                                    String summary = "<html><head>"
                                            + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style></head>"
                                            + "<body>"
                                            + question
                                            + answer
                                            + "</body></html>";

                                    wb_question.loadDataWithBaseURL("", summary, "text/html", "UTF-8", "");

                                    // A cardpostal value other than "false" is used as a video
                                    // path. The video section is shown and the clip plays in a
                                    // loop.
                                    if (!json_obj_winner.getString("cardpostal").equals("false")) {
                                        ln_cardpostal.setVisibility(View.VISIBLE);
                                        final VideoView videoview = (VideoView) di_details_race.findViewById(R.id.videoplayer);
                                        videoview.setVideoPath(json_obj_winner.getString("cardpostal"));

                                        // Playback starts once the player is prepared. The video
                                        // overlay stays until the player reports a video size, and
                                        // then playback is started again.
                                        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mediaPlayer) {
                                                mediaPlayer.start();
                                                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                                                    @Override
                                                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                                        ln_loding.setVisibility(View.GONE);
                                                        mp.start();
                                                    }
                                                });
                                            }
                                        });
                                        // Restarting on completion makes the clip loop.
                                        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mediaPlayer) {
                                                videoview.start();
                                            }
                                        });
                                    }

                                    // Winners come in their own array. A first entry whose
                                    // winner_name is "false" means none, and the winner views keep
                                    // the visibility the layout gave them.
                                    JSONArray jsonArray_winner = jsonObject.getJSONArray("response_winner_race");
                                    int count_winner = jsonArray_winner.length();

                                    if (!jsonArray_winner.getJSONObject(0).getString("winner_name").equals("false")) {

                                        ar_winner_name = new String[count_winner];
                                        ar_winner_time = new String[count_winner];
                                        ar_winner_degree = new String[count_winner];
                                        ar_winner_avatar = new String[count_winner];

                                        // Only indices 0 to 4 have a slot, so at most five winners
                                        // are shown and further entries are ignored. With three
                                        // entries, slots 1 to 3 get a name, time and avatar, and
                                        // slots 4 and 5 are untouched.
                                        for (int i = 0; i < count_winner; i++) {
                                            ln_winner.setVisibility(View.VISIBLE);

                                            JSONObject json_obj_winner1 = jsonArray_winner.getJSONObject(i);
                                            if (i == 0) {
                                                ln_winner1.setVisibility(View.VISIBLE);
                                                TextView txt_name1 = (TextView) di_details_race.findViewById(R.id.txt_name1);
                                                TextView txt_time1 = (TextView) di_details_race.findViewById(R.id.txt_time1);

                                                txt_name1.setText(json_obj_winner1.getString("winner_name"));
                                                txt_time1.setText(json_obj_winner1.getString("winner_time"));
                                                ImageView img_profile1 = (ImageView) di_details_race.findViewById(R.id.avatar1);
                                                Picasso.with(getActivity()).load(json_obj_winner1.getString("winner_avatar")).into(img_profile1);

                                            }
                                            if (i == 1) {
                                                ln_winner2.setVisibility(View.VISIBLE);
                                                TextView txt_name2 = (TextView) di_details_race.findViewById(R.id.txt_name2);
                                                TextView txt_time2 = (TextView) di_details_race.findViewById(R.id.txt_time2);

                                                txt_name2.setText(json_obj_winner1.getString("winner_name"));
                                                txt_time2.setText(json_obj_winner1.getString("winner_time"));
                                                ImageView img_profile1 = (ImageView) di_details_race.findViewById(R.id.avatar2);
                                                Picasso.with(getActivity()).load(json_obj_winner1.getString("winner_avatar")).into(img_profile1);

                                            }
                                            if (i == 2) {
                                                ln_winner3.setVisibility(View.VISIBLE);
                                                TextView txt_name3 = (TextView) di_details_race.findViewById(R.id.txt_name3);
                                                TextView txt_time3 = (TextView) di_details_race.findViewById(R.id.txt_time3);

                                                txt_name3.setText(json_obj_winner1.getString("winner_name"));
                                                txt_time3.setText(json_obj_winner1.getString("winner_time"));
                                                ImageView img_profile1 = (ImageView) di_details_race.findViewById(R.id.avatar3);
                                                Picasso.with(getActivity()).load(json_obj_winner1.getString("winner_avatar")).into(img_profile1);

                                            }
                                            if (i == 3) {
                                                ln_winner4.setVisibility(View.VISIBLE);
                                                TextView txt_name4 = (TextView) di_details_race.findViewById(R.id.txt_name4);
                                                TextView txt_time4 = (TextView) di_details_race.findViewById(R.id.txt_time4);

                                                txt_name4.setText(json_obj_winner1.getString("winner_name"));
                                                txt_time4.setText(json_obj_winner1.getString("winner_time"));
                                                ImageView img_profile1 = (ImageView) di_details_race.findViewById(R.id.avatar4);
                                                Picasso.with(getActivity()).load(json_obj_winner1.getString("winner_avatar")).into(img_profile1);

                                            }
                                            if (i == 4) {
                                                ln_winner5.setVisibility(View.VISIBLE);
                                                TextView txt_name5 = (TextView) di_details_race.findViewById(R.id.txt_name5);
                                                TextView txt_time5 = (TextView) di_details_race.findViewById(R.id.txt_time5);

                                                txt_name5.setText(json_obj_winner1.getString("winner_name"));
                                                txt_time5.setText(json_obj_winner1.getString("winner_time"));
                                                ImageView img_profile1 = (ImageView) di_details_race.findViewById(R.id.avatar5);
                                                Picasso.with(getActivity()).load(json_obj_winner1.getString("winner_avatar")).into(img_profile1);

                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), json_obj_winner.getString("message"), Toast.LENGTH_LONG).show();
                                    di_details_race.dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after the try, so the loading box hides even when parsing fails
                            // partway.
                            ln_loading.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the dialog stays open with its fields unfilled, and a
                    // toast is shown.
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }

            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("race_id", race_id);

                    return params;
                }
            };
            requestQueue.add(request);
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }


        // The send button is wired whether or not the details request was sent. An empty comment
        // only shows a toast, and any other text goes to send_comment with this race's id.
        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = txt_comment.getText().toString();
                if (comment.length() > 0) {
                    send_comment(race_id, comment);
                } else {
                    Toast.makeText(getActivity(), "لطفا متن دیدگاه را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_details_race.dismiss();
            }
        });

        // Non-cancelable, so the back key and outside taps do not close it; only the paths
        // described above do.
        di_details_race.setCancelable(false);
        di_details_race.show();
    }

    /**
     * Opens a non-cancelable dialog listing a race's comments, which are loaded by a request sent
     * as the dialog opens. It wires the same send and close controls as the details dialog, and
     * when offline it opens with only a toast.
     */
    private void dialog_race_comment(final String race_id) {
        di_race_comment = new Dialog(getActivity());
        di_race_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_comment.setContentView(R.layout.dialog_comment_race_main);

        final EditText txt_comment = (EditText) di_race_comment.findViewById(R.id.txt_comment);
        ImageButton btn_send_comment = (ImageButton) di_race_comment.findViewById(R.id.btn_send_comment);
        TextView tv_close_dialog = (TextView) di_race_comment.findViewById(R.id.tv_close_dialog);

        final LinearLayout ln_loading = (LinearLayout) di_race_comment.findViewById(R.id.lnl_box_load);
        final ListView list_comment = (ListView) di_race_comment.findViewById(R.id.list_cm);

        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_load_comment,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                jsonObject = new JSONObject(response);
                                JSONArray jsonArray_comment = jsonObject.getJSONArray("response_race_comment");
                                int countComment = jsonArray_comment.length();

                                // A first entry whose message_comment is "false" gets an error
                                // toast and closes the dialog. Otherwise the five arrays are
                                // filled in step, and the adapter is built only after the loop, so
                                // it sees complete arrays.
                                if (!jsonArray_comment.getJSONObject(0).getString("message_comment").equals("false")) {

                                    message_comment = new String[countComment];
                                    message_comment_admin = new String[countComment];
                                    name_comment = new String[countComment];
                                    date_comment = new String[countComment];
                                    avatar_comment = new String[countComment];

                                    for (int i = 0; i < countComment; i++) {
                                        JSONObject json_obj_comment = jsonArray_comment.getJSONObject(i);
                                        message_comment[i] = json_obj_comment.getString("message_comment");
                                        message_comment_admin[i] = json_obj_comment.getString("message_comment_admin");
                                        name_comment[i] = json_obj_comment.getString("name_comment");
                                        date_comment[i] = json_obj_comment.getString("date_comment");
                                        avatar_comment[i] = json_obj_comment.getString("img_avatar");

                                    }
                                    CustomListComment customListComment = new CustomListComment(getActivity(), message_comment, message_comment_admin, name_comment, date_comment, avatar_comment);
                                    list_comment.setAdapter(customListComment);
                                } else {
                                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                                    di_race_comment.dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Placed after the try, so the loading box hides whether or not
                            // parsing succeeded.
                            ln_loading.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the dialog stays open with an empty list, and a toast is
                    // shown.
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }

            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("race_id", race_id);

                    return params;
                }
            };
            requestQueue.add(request);
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

        // Same rule as in the details dialog: empty text only shows a toast, and any other text is
        // posted by send_comment.
        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = txt_comment.getText().toString();
                if (comment.length() > 0) {
                    send_comment(race_id, comment);
                } else {
                    Toast.makeText(getActivity(), "لطفا متن دیدگاه را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_race_comment.dismiss();
            }
        });

        di_race_comment.setCancelable(false);
        di_race_comment.show();
    }

    /**
     * Posts a comment for race_id with the credentials while a non-cancelable progress dialog
     * covers the screen. On success a confirmation alert shows the server message, and its button
     * closes both race dialogs; otherwise the server message is toasted and the dialogs stay open.
     */
    public void send_comment(final String race_id, final String comment) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_race_sebd_comment,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A local jsonObject is used here, so the shared field written by
                                // the other requests is left as it was.
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("success").equals("true")) {
                                    final AlertDialog dlg_error = new AlertDialog.Builder(getActivity()).create();
                                    dlg_error.setMessage(jsonObject.getString("message"));
                                    dlg_error.setCancelable(false);

                                    dlg_error.setButton(AlertDialog.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dlg_error.dismiss();
                                            // Each race dialog field stays null until that dialog
                                            // is first opened, so both are checked before
                                            // dismissing.
                                            if(di_race_comment!=null) {
                                                di_race_comment.dismiss();
                                            }
                                            if(di_details_race!=null) {
                                                di_details_race.dismiss();
                                            }
                                        }
                                    });
                                    dlg_error.show();
                                }else{
                                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Closes the progress dialog created below. As in load_race, this
                            // relies on the callback running after send_comment has assigned it.
                            dialog_load.dismiss();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }

            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("comment", comment);
                    params.put("race_id", race_id);

                    return params;
                }
            };
            requestQueue.add(request);
            // Created after queuing. Because it replaces the shared field, a load_race response
            // still pending would dismiss this dialog rather than its own.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            dialog_load.show();
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }
}
