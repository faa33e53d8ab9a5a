/*
 * Shows a fragment with a paged list of races fetched from a server, plus a detail dialog and a
 * comment dialog for each race. onCreateView builds a Volley queue, reads the stored username and
 * password from DbHelper and calls load_race for the first page. The response fills static
 * parallel arrays that CustomListt renders, and the page buttons are built once. Tapping a row
 * opens dialog_details_race, and tapping a row's comment count opens dialog_race_comment. Both
 * dialogs post new comments through send_comment, and each of the four requests is a form POST
 * carrying the stored credentials and reassigning the shared request field.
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

public class RaceEnglishListTab2 extends Fragment {

    /**
     * Used only in onCreateView to read the stored credentials.
     */
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Progress dialog shared by load_race and send_comment. Each call replaces it, and the
     * response callbacks dismiss whichever instance is current when they run.
     */
    ProgressDialog dialog_load;
    /**
     * These hold the most recently opened detail and comment dialogs, so send_comment's success
     * handler can close them. Each stays null until its dialog has been opened once.
     */
    private Dialog di_details_race, di_race_comment;
    /**
     * Read once in onCreateView and sent as form fields with every request. They must be set
     * before any request's getParams runs.
     */
    private String password, username;
    private Typeface font_iransans;
    /**
     * Created in onCreateView. Every request in this class is enqueued here, so no loading method
     * may run before onCreateView.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    private static Context context_my;
    private String[] ar_winner_name, ar_winner_time, ar_winner_degree, ar_winner_avatar;
    private String
            message_comment[], message_comment_admin[], name_comment[], date_comment[], avatar_comment[];

    ListView listView;
    /**
     * Parallel arrays filled by load_race, where index i of each array describes list row i. They
     * are static, so every instance of this fragment shares the last loaded page. The row click
     * listener reads race_id by position.
     */
    private static String q_number[], race_id[],question_id[], winner[], count_user[], date[], custom_color[] , count_comment[];

    /**
     * ln_counter holds the page buttons. Each button's view id equals its child index, and the
     * page listener relies on that.
     */
    private LinearLayout ln_count_test, ln_paging,ln_counter;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment contract requires. The container is used
        // only for layout parameters.
        View v = inflater.inflate(R.layout.raceq_main, container, false);

        listView = (ListView) v.findViewById(R.id.list);
        ln_count_test = (LinearLayout) v.findViewById(R.id.ln_count);
        ln_paging = (LinearLayout) v.findViewById(R.id.ln_paging);
        ln_counter = (LinearLayout) v.findViewById(R.id.ln_answer);

        // On API 16 through 19 the queue uses a HurlStack built around TLSSocketFactory. All other
        // versions use Volley's default stack.
        if (Build.VERSION.SDK_INT >= 16 && (Build.VERSION.SDK_INT <= 19)) {

            HurlStack hurlStack = null;

            try {
                // If the factory throws either exception, the code falls back to a plain
                // HurlStack, so the queue is still created.
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) hurlStack);

        } else {

            requestQueue = Volley.newRequestQueue(getActivity());
        }

        context_my = getActivity().getApplicationContext();
        // createFromAsset throws a RuntimeException if this asset path does not exist in the APK.
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        mydb = new DbHelper(getActivity());
        // Column 1 of the returned cursor is taken as the username and column 2 as the password,
        // both read from whatever row query_user leaves the cursor on. The cursor is closed
        // straight after, so only these two strings survive.
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();

        // position indexes the static race_id array. That array lines up with the rows only
        // because load_race sets the adapter from the same arrays.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                dialog_details_race(race_id[position]);
            }
        });

        // The first load sends page number "0". Page buttons later send their index plus one, so
        // the first button sends "1".
        load_race("0");

        return v;

    }

    /**
     * Posts the requested page number, then rebuilds the race list from the response and, on the
     * first successful load, the page buttons. A non-cancelable progress dialog stays up until the
     * response or error arrives. Without a network it opens the connection dialog instead.
     */
    public void load_race(final String page_number)
    {

        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_race_list_english, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject = new JSONObject(response);
                        // Expects a top-level object with a response_race_list array and a
                        // response_test_page array.
                        jsonArray1 = jsonObject.getJSONArray("response_race_list");

                        int count = jsonArray1.length();

                        // A first item whose race_id is the string "false" means there are no
                        // races. An empty array makes getJSONObject(0) throw a JSONException,
                        // which is caught below, so the progress dialog is still dismissed.
                        if (!jsonArray1.getJSONObject(0).getString("race_id").equals("false")) {

                            // The arrays are replaced, not appended to, so the rows of the
                            // previous page disappear once the new adapter is set.
                            race_id = new String[count];
                            q_number = new String[count];
                            question_id = new String[count];
                            count_user = new String[count];
                            date = new String[count];
                            winner = new String[count];
                            custom_color = new String[count];
                            count_comment = new String[count];

                            for (int i = 0; i < count; i++) {

                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

                                race_id[i] = jsonObject1.getString("race_id");
                                q_number[i] = jsonObject1.getString("q_number");
                                question_id[i] = jsonObject1.getString("question_id");
                                count_user[i] = jsonObject1.getString("count_user");
                                date[i] = jsonObject1.getString("date");
                                winner[i] = jsonObject1.getString("winner");
                                custom_color[i] = jsonObject1.getString("color_custom");
                                count_comment[i] = jsonObject1.getString("count_comment");

                                // A new adapter is built and set on every iteration, always over
                                // the full arrays. Because the arrays are passed by reference, the
                                // adapter left after the last iteration shows every row.
                                CustomListt customListt = new
                                        CustomListt(getActivity(),
                                        race_id,
                                        q_number,
                                        question_id,
                                        winner,
                                       count_user,
                                        date,
                                        custom_color,
                                        count_comment);

                                listView.setAdapter(customListt);

                            }
                            // Paging data is read from the first item of response_test_page.
                            JSONObject jsonObject1 = jsonObject.getJSONArray("response_test_page").getJSONObject(0);
                            //paging
                            if (!jsonObject1.getString("pages").equals("false")) {

                                // Buttons are built only while ln_counter is empty. Later page
                                // loads keep the existing buttons and whatever highlight the page
                                // listener set.
                                if (ln_counter.getChildCount() == 0) {

                                    ln_paging.setVisibility(View.VISIBLE);
                                    // Only the number of comma-separated items matters. For
                                    // example, "a,b,c" gives three buttons labelled 1, 2 and 3
                                    // with ids 0, 1 and 2.
                                    String arr_count[] = jsonObject1.getString("pages").split(",");

                                    for (int i = 0; i < arr_count.length; i++) {

                                        TextView textView = new TextView(getActivity());
                                        // The id is the loop index. The listener reads it back to
                                        // decide which page to load and which button to highlight.
                                        textView.setId(i);
                                        textView.setText(String.valueOf(i + 1));
                                        textView.setTextSize(14);
                                        textView.setWidth(80);
                                        textView.setHeight(80);
                                        textView.setGravity(Gravity.CENTER);
                                        textView.setPadding(7, 7, 7, 7);
                                        // The first button is highlighted at creation, to match
                                        // the page shown first.
                                        if (i == 0) {

                                            //selected
                                            textView.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            textView.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {

                                            //unselected
                                            textView.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            textView.setTextColor(getResources().getColor(R.color.colorhead));
                                        }
                                        LinearLayout.LayoutParams lp = new
                                                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
                                        lp.setMargins(10, 10, 10, 10);
                                        textView.setLayoutParams(lp);
                                        textView.setOnClickListener(listener);
                                        ln_counter.addView(textView);

                                    }
                                    // Posted so the scroll runs after the new buttons have been
                                    // laid out. Scrolling earlier would measure an empty row and
                                    // have no effect.
                                    getActivity().findViewById(R.id.hz_scroll).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            HorizontalScrollView sv = (HorizontalScrollView) getActivity().findViewById(R.id.hz_scroll);
                                            sv.fullScroll(View.FOCUS_RIGHT);
                                        }
                                    });


                                }

                            } else {

                                // A pages value of "false" hides the whole paging row.
                                ln_paging.setVisibility(View.GONE);


                            }

                        } else {

                            // The "no races" sentinel reveals ln_count_test and leaves the list
                            // and paging untouched.
                            ln_count_test.setVisibility(View.VISIBLE);

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after both a successful parse and a caught JSONException, so the
                    // progress dialog never stays up after a response.
                    dialog_load.dismiss();

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Covers network failures and server error statuses. The dialog is dismissed
                    // and a toast is shown.
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    // Sent as form-encoded POST body fields.
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("page_number",page_number);
                    return param;
                }
            };
            requestQueue.add(request);

            // The dialog is assigned after enqueueing. Volley delivers callbacks on the main
            // thread, so no callback can run before this method returns and the field is set.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The negative button starts MainActivity. It neither cancels the request nor
            // dismisses this dialog itself.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);

                        }
                    });

            dialog_load.show();

        } else {

            // With no network, nothing is requested and the retry dialog is shown instead.
            dialog_connection();
        }


    }

    /**
     * A null active network counts as offline. The result is also kept in the connectivity fields.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a non-cancelable dialog whose only way out is the retry button.
     */
    private void dialog_connection() {

        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_ok = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The intent is taken before finish so the same activity can be restarted with it,
                // which rebuilds this fragment and reloads page "0".
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });

        di.setCancelable(false);
        di.show();
    }

    /**
     * The race_id parameter shadows the static race_id array. The dialog is shown at once with its
     * loading box visible, and the request fills the views when the response arrives. Without a
     * network only a toast appears and the dialog still opens with empty fields.
     */
    private void dialog_details_race(final String race_id) {

        di_details_race = new Dialog(getActivity());
        di_details_race.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_details_race.setContentView(R.layout.dialog_race_details);

        final WebView wb_question = (WebView) di_details_race.findViewById(R.id.wb_question);
        // JavaScript is enabled for the HTML that is later loaded into this view.
        wb_question.getSettings().setJavaScriptEnabled(true);
        final EditText txt_comment = (EditText) di_details_race.findViewById(R.id.txt_comment);
        ImageButton btn_send = (ImageButton) di_details_race.findViewById(R.id.btn_send_comment);
        final TextView tv_lesson = (TextView) di_details_race.findViewById(R.id.tv_lesson);
        final TextView tv_grade = (TextView) di_details_race.findViewById(R.id.tv_grade);
        final TextView tv_levelq = (TextView) di_details_race.findViewById(R.id.tv_levelq);
        final TextView tv_count_user = (TextView) di_details_race.findViewById(R.id.tv_count_user);
        final TextView tv_avg_time = (TextView) di_details_race.findViewById(R.id.tv_avg_time);
        final TextView tv_correct= (TextView) di_details_race.findViewById(R.id.tv_correct);
        final TextView tv_incorrect= (TextView) di_details_race.findViewById(R.id.tv_incorrect);
        TextView tv_close = (TextView) di_details_race.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_winner = (LinearLayout) di_details_race.findViewById(R.id.ln_winner);
        final LinearLayout ln_winner1 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner1);
        final LinearLayout ln_winner2 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner2);
        final LinearLayout ln_winner3 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner3);
        final LinearLayout ln_winner4 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner4);
        final LinearLayout ln_winner5 = (LinearLayout) di_details_race.findViewById(R.id.ln_winner5);

        final LinearLayout ln_loading = (LinearLayout) di_details_race.findViewById(R.id.lnl_box_load);
        final LinearLayout ln_cardpostal = (LinearLayout) di_details_race.findViewById(R.id.ln_cardpostal);
        final LinearLayout lnl_loading = (LinearLayout) di_details_race.findViewById(R.id.ln_loading);

        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_race_load_details_english, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray_details = jsonObject.getJSONArray("response_race_details");

                        JSONObject jsonObject_question = jsonArray_details.getJSONObject(0);
                        // A success value other than "true" makes the code toast the server's
                        // message and close the dialog.
                        if (jsonObject_question.getString("success").equals("true")) {

                            String question_wb = jsonObject_question.getString("question");
                            String answer_wb = jsonObject_question.getString("answer");
                            tv_lesson.setText(jsonObject_question.getString("lesson"));
                            tv_grade.setText(jsonObject_question.getString("grade"));
                            tv_levelq.setText(jsonObject_question.getString("level_q"));
                            // The counts arrive as strings, and a suffix is appended to each for
                            // display.
                            tv_count_user.setText(jsonObject_question.getString("count_user") + " نفر ");
                            tv_avg_time.setText(jsonObject_question.getString("time_avg"));
                            tv_correct.setText(jsonObject_question.getString("count_correct") + " نفر ");
                            tv_incorrect.setText(jsonObject_question.getString("count_incorrect") + " نفر ");

                            String html = "<html><head>"
                                    + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span,div {font-family: MyFont !important;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style>"
                                    + "</head><body>"
                                    + question_wb
                                    + answer_wb
                                    + "</body></html>";
                            wb_question.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

                            // A cardpostal value of "false" means there is no video. Any other
                            // value is used directly as the VideoView path.
                            if (!jsonObject_question.getString("cardpostal").equals("false")) {

                                final VideoView vv = (VideoView) di_details_race.findViewById(R.id.videoplayer);
                                ln_cardpostal.setVisibility(View.VISIBLE);
                                vv.setVideoPath(jsonObject_question.getString("cardpostal"));
                                // Playback starts when the video is prepared. When the video size
                                // becomes known, the inner loading indicator is hidden and
                                // playback is started again.
                                vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                                            @Override
                                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                                lnl_loading.setVisibility(View.GONE);
                                                mp.start();
                                            }
                                        });

                                    }
                                });

                                // Restarting on completion makes the video loop for as long as the
                                // dialog is open.
                                vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        vv.start();
                                    }
                                });

                            }
                            // Winners come from a separate top-level array in the same response.
                            JSONArray jsonArray_winner = jsonObject.getJSONArray("response_winner_race");
                            int count = jsonArray_winner.length();

                            // A first item whose winner_name is "false" means there are no
                            // winners. An empty array throws here and is caught below.
                            if (!jsonArray_winner.getJSONObject(0).getString("winner_name").equals("false")) {

                                ar_winner_name = new String[count];
                                ar_winner_time = new String[count];
                                ar_winner_degree = new String[count];
                                ar_winner_avatar = new String[count];

                                // Only indices 0 to 4 match a slot, so at most five winners are
                                // shown and any extra items are skipped. Slots with no winner keep
                                // their layout visibility.
                                for (int i = 0; i < count; i++) {

                                    ln_winner.setVisibility(View.VISIBLE);

                                    JSONObject jsonObject_winner = jsonArray_winner.getJSONObject(i);

                                    if (i == 0) {
                                        ln_winner1.setVisibility(View.VISIBLE);
                                        TextView txt_name = (TextView) di_details_race.findViewById(R.id.txt_name1);
                                        TextView txt_time = (TextView) di_details_race.findViewById(R.id.txt_time1);
                                        txt_name.setText(jsonObject_winner.getString("winner_name"));
                                        txt_time.setText(jsonObject_winner.getString("winner_time"));
                                        ImageView avatar = (ImageView) di_details_race.findViewById(R.id.avatar1);
                                        // Picasso loads the avatar from the given URL
                                        // asynchronously into the slot's ImageView.
                                        Picasso.with(getActivity()).load(jsonObject_winner.getString("winner_avatar")).into(avatar);
                                    }
                                    if (i == 1) {
                                        ln_winner2.setVisibility(View.VISIBLE);
                                        TextView txt_name = (TextView) di_details_race.findViewById(R.id.txt_name2);
                                        TextView txt_time = (TextView) di_details_race.findViewById(R.id.txt_time2);
                                        txt_name.setText(jsonObject_winner.getString("winner_name"));
                                        txt_time.setText(jsonObject_winner.getString("winner_time"));
                                        ImageView avatar = (ImageView) di_details_race.findViewById(R.id.avatar2);
                                        Picasso.with(getActivity()).load(jsonObject_winner.getString("winner_avatar")).into(avatar);
                                    }
                                    if (i == 2) {
                                        ln_winner3.setVisibility(View.VISIBLE);
                                        TextView txt_name = (TextView) di_details_race.findViewById(R.id.txt_name3);
                                        TextView txt_time = (TextView) di_details_race.findViewById(R.id.txt_time3);
                                        txt_name.setText(jsonObject_winner.getString("winner_name"));
                                        txt_time.setText(jsonObject_winner.getString("winner_time"));
                                        ImageView avatar = (ImageView) di_details_race.findViewById(R.id.avatar3);
                                        Picasso.with(getActivity()).load(jsonObject_winner.getString("winner_avatar")).into(avatar);
                                    }
                                    if (i == 3) {
                                        ln_winner4.setVisibility(View.VISIBLE);
                                        TextView txt_name = (TextView) di_details_race.findViewById(R.id.txt_name4);
                                        TextView txt_time = (TextView) di_details_race.findViewById(R.id.txt_time4);
                                        txt_name.setText(jsonObject_winner.getString("winner_name"));
                                        txt_time.setText(jsonObject_winner.getString("winner_time"));
                                        ImageView avatar = (ImageView) di_details_race.findViewById(R.id.avatar4);
                                        Picasso.with(getActivity()).load(jsonObject_winner.getString("winner_avatar")).into(avatar);
                                    }
                                    if (i == 4) {
                                        ln_winner5.setVisibility(View.VISIBLE);
                                        TextView txt_name = (TextView) di_details_race.findViewById(R.id.txt_name5);
                                        TextView txt_time = (TextView) di_details_race.findViewById(R.id.txt_time5);
                                        txt_name.setText(jsonObject_winner.getString("winner_name"));
                                        txt_time.setText(jsonObject_winner.getString("winner_time"));
                                        ImageView avatar = (ImageView) di_details_race.findViewById(R.id.avatar5);
                                        Picasso.with(getActivity()).load(jsonObject_winner.getString("winner_avatar")).into(avatar);
                                    }

                                }


                            }
                        } else {
                            // The server's message is shown and the dialog closed, so the user
                            // never sees an empty detail view.
                            Toast.makeText(getActivity(), jsonObject_question.getString("message"), Toast.LENGTH_LONG).show();
                            di_details_race.dismiss();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The loading box is hidden after both a successful parse and a caught
                    // JSONException.
                    ln_loading.setVisibility(View.GONE);


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("race_id", race_id);
                    return param;
                }
            };
            requestQueue.add(request);

        } else {

            // Offline, the dialog is still shown below, but no request hides its loading box.
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();

        }

        // An empty comment is rejected with a toast. Otherwise send_comment posts it for this
        // dialog's race.
        btn_send.setOnClickListener(new View.OnClickListener() {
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


        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                di_details_race.dismiss();

            }
        });
        // Not cancelable, so only the close label or a successful comment send dismisses it.
        di_details_race.setCancelable(false);
        di_details_race.show();


    }

    /**
     * List adapter over parallel race arrays. All of the arrays must be at least as long as
     * arr_q_number, because that array sets the row count and every array is read at the same
     * position.
     */
    class CustomListt extends ArrayAdapter<String> {

        private Activity context;

        private String[] arr_q_number, arr_question_id, arr_winner, arr_date, arr_count_user, arr_custom_color, arr_count_comment, arr_race_id;

        public CustomListt(Activity context,
                           String[] arr_race_id,
                           String[] arr_q_number,
                           String[] arr_question_id,
                           String[] arr_winner,
                           String[] arr_count_user,
                           String[] arr_date,

                           String[] arr_custom_color,
                           String[] arr_count_comment
        ) {

            // Passing arr_q_number to the superclass makes getCount return its length.
            super(context, R.layout.list_raceq, arr_q_number);

            this.context = context;
            this.arr_q_number = arr_q_number;
            this.arr_race_id = arr_race_id;
            this.arr_question_id = arr_question_id;
            this.arr_winner = arr_winner;
            this.arr_count_user = arr_count_user;
            this.arr_custom_color = arr_custom_color;
            this.arr_date = arr_date;
            this.arr_count_comment = arr_count_comment;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated on each call, and convertView is not reused.
            View rowView = inflater.inflate(R.layout.list_raceq, null, true);

            TextView tv_q_number = (TextView) rowView.findViewById(R.id.tv_q_number);
            TextView tv_number = (TextView) rowView.findViewById(R.id.tv_number);
            TextView tv_winner = (TextView) rowView.findViewById(R.id.tv_winner);
            TextView tv_date = (TextView) rowView.findViewById(R.id.tv_date);
            TextView tv_count_user = (TextView) rowView.findViewById(R.id.tv_count_user);
            TextView tv_count_comment = (TextView) rowView.findViewById(R.id.tv_comment);

            // parseColor throws IllegalArgumentException for a string it cannot parse. The
            // concatenation turns a null color into "null", which is also rejected.
            tv_number.setBackgroundColor(Color.parseColor("" + arr_custom_color[position]));
            tv_q_number.setText(" سوال " +arr_q_number[position]);
            tv_number.setText("" + arr_q_number[position]);
            tv_winner.setText(arr_winner[position]);
            tv_date.setText(arr_date[position]);
            tv_count_user.setText(arr_count_user[position]);
            // A count of exactly "0" keeps the comment label in its layout state. Any other value
            // shows it and makes it open the comments dialog for this row's race.
            if (!arr_count_comment[position].equals("0")) {

                tv_count_comment.setVisibility(View.VISIBLE);
                tv_count_comment.setText( " " + arr_count_comment[position] + " دیدگاه ");
                tv_count_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog_race_comment(arr_race_id[position]);
                    }
                });

            }

            return rowView;

        }
    }


    /**
     * Opens a non-cancelable dialog, requests the race's comments and fills its list with
     * CustomListComment. The send button posts through send_comment just as the detail dialog
     * does.
     */
    private void dialog_race_comment(final String race_id) {

        di_race_comment = new Dialog(getActivity());
        di_race_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_comment.setContentView(R.layout.dialog_comment_race_main);
        final EditText txt_comment = (EditText) di_race_comment.findViewById(R.id.txt_comment);
        ImageButton btn_send = (ImageButton) di_race_comment.findViewById(R.id.btn_send_comment);
        TextView tv_close = (TextView) di_race_comment.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_loading = (LinearLayout) di_race_comment.findViewById(R.id.lnl_box_load);
        final ListView list_comment = (ListView) di_race_comment.findViewById(R.id.list_cm);

        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_race_load_comment_english, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray1 = jsonObject.getJSONArray("response_race_comment");

                        int count = jsonArray1.length();

                        // A first item whose message_comment is "false" means there are no
                        // comments. The dialog is then closed with an error toast, and an empty
                        // array throws and is caught below.
                        if (!jsonArray1.getJSONObject(0).getString("message_comment").equals("false")) {

                            // These fields are replaced on each load, so only the most recently
                            // opened comment list is kept.
                            message_comment = new String[count];
                            message_comment_admin = new String[count];
                            name_comment = new String[count];
                            date_comment = new String[count];
                            avatar_comment = new String[count];

                            for (int i = 0; i < count; i++) {

                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

                                message_comment[i] = jsonObject1.getString("message_comment");
                                message_comment_admin[i] = jsonObject1.getString("message_comment_admin");
                                name_comment[i] = jsonObject1.getString("name_comment");
                                date_comment[i] = jsonObject1.getString("date_comment");
                                avatar_comment[i] = jsonObject1.getString("img_avatar");

                            }

                            // The adapter is set once, after every array has been filled.
                            CustomListComment customListt = new
                                    CustomListComment(
                                    getActivity(),
                                    message_comment,
                                    message_comment_admin,
                                    name_comment,
                                    date_comment,
                                    avatar_comment);

                            list_comment.setAdapter(customListt);


                        } else {
                            Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                            di_race_comment.dismiss();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The loading box is hidden whatever the parse outcome.
                    ln_loading.setVisibility(View.GONE);


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("race_id", race_id);
                    return param;
                }
            };
            requestQueue.add(request);

        } else {

            // Offline, the dialog still opens with its loading box showing and no comments.
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();

        }

        btn_send.setOnClickListener(new View.OnClickListener() {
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


        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                di_race_comment.dismiss();

            }
        });
        di_race_comment.setCancelable(false);
        di_race_comment.show();


    }

    /**
     * List adapter over parallel comment arrays. The row count comes from arr_date_message, so
     * every other array must be at least that long.
     */
    class CustomListComment extends ArrayAdapter<String> {

        private Activity context;

        private String[] arr_message_comment, arr_message_comment_admin, arr_name_message, arr_date_message, arr_avatar;

        public CustomListComment(Activity context,
                                 String[] arr_message_comment,
                                 String[] arr_message_comment_admin,
                                 String[] arr_name_message,
                                 String[] arr_date_message,
                                 String[] arr_avatar
        ) {

            super(context, R.layout.comment_test_right, arr_date_message);

            this.context = context;
            this.arr_message_comment = arr_message_comment;
            this.arr_message_comment_admin = arr_message_comment_admin;
            this.arr_date_message = arr_date_message;
            this.arr_name_message = arr_name_message;
            this.arr_avatar = arr_avatar;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated for every position, and convertView is not reused.
            View rowView = inflater.inflate(R.layout.comment_test_right, null, true);

            ImageView img_avatar = (ImageView) rowView.findViewById(R.id.avatar);
            TextView tv_name_user = (TextView) rowView.findViewById(R.id.name);
            TextView tv_date = (TextView) rowView.findViewById(R.id.date_comment);
            TextView tv_comment = (TextView) rowView.findViewById(R.id.message_body);

            //Linearlayout admin
            LinearLayout ln_admin = (LinearLayout) rowView.findViewById(R.id.ln_admin_answer);
            TextView tv_comment_admin = (TextView) rowView.findViewById(R.id.message_body_admin);

            // Picasso loads the avatar URL asynchronously into the row's ImageView.
            Picasso.with(getActivity()).load(arr_avatar[position]).into(img_avatar);
            // The comment text is treated as HTML, so its markup is rendered rather than shown
            // literally.
            tv_comment.setText(Html.fromHtml(arr_message_comment[position]));
            tv_date.setText(arr_date_message[position]);
            tv_name_user.setText(arr_name_message[position]);

            // An admin reply of "n" means none exists. Any other value reveals the admin box and
            // renders the reply as HTML.
            if (!arr_message_comment_admin[position].equals("n")) {

                ln_admin.setVisibility(View.VISIBLE);
                tv_comment_admin.setText(Html.fromHtml(arr_message_comment_admin[position]));
            }


            return rowView;

        }
    }


    /**
     * Posts a comment for a race and is shared by both dialogs. On success it shows an alert with
     * the server's message, and its button closes the alert and any open race dialog. A failure
     * flag shows the server's message as a toast. The progress dialog stays up until a response or
     * error arrives.
     */
    public void send_comment(final String race_id, final String comment) {

        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_race_sebd_comment_english, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        // Parsed into a local object, so the shared jsonObject field is not
                        // touched.
                        JSONObject jsonObject1 = new JSONObject(response);

                        if (jsonObject1.getString("success").equals("true")) {

                            final AlertDialog dlg_error = new AlertDialog.Builder(getActivity()).create();
                            dlg_error.setMessage(jsonObject1.getString("message"));
                            dlg_error.setCancelable(false);

                            dlg_error.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dlg_error.dismiss();

                                    // The null checks cover a dialog that has never been opened.
                                    // Both fields are closed, because the comment may have been
                                    // sent from either dialog.
                                    if (di_race_comment != null) {

                                        di_race_comment.dismiss();

                                    }
                                    if (di_details_race != null) {

                                        di_details_race.dismiss();

                                    }
                                }
                            });


                            dlg_error.show();

                        } else {

                            Toast.makeText(getActivity(), jsonObject1.getString("message"), Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Dismissed after both a parsed response and a caught JSONException.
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
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("username", username);
                    param.put("password", password);
                    param.put("comment", comment);
                    param.put("race_id", race_id);
                    return param;
                }
            };
            requestQueue.add(request);

            // As in load_race, the progress dialog is assigned after enqueueing. The main-thread
            // callback cannot run before this assignment.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            dialog_load.show();

        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }


    }


    /**
     * Click handler for the page buttons built in load_race. It reads the tapped button's id as
     * its page index, highlights that button with fixed colors, resets the others and loads that
     * page. For example, tapping the second button (id 1) requests page "2".
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int in = v.getId();

            // Every child of ln_counter is cast to TextView, so the container must hold only the
            // page buttons.
            for (int i = 0; i < ln_counter.getChildCount(); i++) {

                TextView tv = (TextView) ln_counter.getChildAt(i);

                if (i == in) {
                    //selected
                    tv.setBackgroundColor(Color.parseColor("#33CC99"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));

                } else {
                    //unselected
                    tv.setBackgroundColor(Color.parseColor("#fcb017"));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                }

            }

            load_race(String.valueOf(in + 1));

        }
    };


}
