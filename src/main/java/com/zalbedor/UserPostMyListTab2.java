/*
 * Shows the signed-in user's own posts in a paged list fetched with Volley, and lets each row open
 * its full text, its video, its comments or its likers, or delete the post. onCreateView builds
 * the request queue, reads username and password from DbHelper, then calls load_post("0"). That
 * response fills the parallel arr_ arrays that CustomListt renders, and the listeners CustomListt
 * sets on each row call back into the fragment's request and dialog methods. Every request sends
 * the stored credentials as POST fields. All requests share the request and requestQueue fields,
 * and those that show a progress dialog also share dialog_load.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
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
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class UserPostMyListTab2 extends Fragment {
    DbHelper mydb;
    private String username;
    private String password;
    /**
     * Supplies the endpoint URL that each request method reads when it builds its StringRequest.
     */
    ApiUrl apiUrl = new ApiUrl();

    private static Context context_my;
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * Shared by load_post and dialog_post_comment, so whichever response arrives last replaces the
     * parsed object held here.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;

    /**
     * Holds the page-number buttons. Each button's id equals its zero-based index among the
     * children, and the page listener relies on that match.
     */
    private LinearLayout ln_counter;
    private  int page_num = 0;

    /**
     * Made visible only when the server marks the post list as empty.
     */
    private LinearLayout ln_count_test;
    /**
     * Wraps the page buttons and is hidden when the server reports no pages.
     */
    private LinearLayout ln_paging;

    /**
     * Parallel arrays in which index i describes the same post in every array. load_post replaces
     * them on each page load with arrays sized to that response, and CustomListt reads them by row
     * position.
     */
    private String[] arr_id;
    private String[] arr_text_post;
    private String[] arr_text_post_full;
    private String[] arr_image;
    private String[] arr_video;
    private String[] arr_cover_video;
    private String[] arr_date;
    private String[] arr_check_like;

    private String[] arr_count_like;
    private String[] arr_count_comment;

    private String[] arr_user_post;
    private String[] arr_user_profile;
    private String[] arr_user_grade;
    private String[] arr_user_status;

    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di;
    private Dialog di_show_video;
    private Dialog di_show_text;

    private Dialog di_race_comment;
    private Dialog di_user_like;

    /**
     * Parallel per-comment arrays for the comment dialog, rebuilt on each successful comment-list
     * response.
     */
    private String[] message_comment;
    private String[] message_comment_admin;
    private String[] name_comment;
    private String[] date_comment;
    private String[] avatar_comment;

    /**
     * Parallel per-liker arrays for the likers dialog, rebuilt on each successful likers response.
     */
    private String[] user_id_like;
    private String[] user_degree_like;
    private String[] user_name_like;
    private String[] user_avatar_like;


    private Typeface font_iransans;
    /**
     * The progress dialog for the latest request that shows one. Each such method assigns a new
     * dialog here, and a response dismisses whatever dialog the field holds when it arrives.
     */
    ProgressDialog dialog_load;
    ListView listView;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout supplies the list, the empty-result box, the paging wrapper and the
        // page-button row, all looked up below.
        View view = inflater.inflate(R.layout.raceq_main, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        ln_count_test = (LinearLayout) view.findViewById(R.id.ln_count);
        ln_paging = (LinearLayout) view.findViewById(R.id.ln_paging);
        ln_counter = (LinearLayout) view.findViewById(R.id.ln_answer);

////////// fix older android ssl version
        HurlStack hurlStack;
        // Only API levels 16 through 19 (JELLY_BEAN to KITKAT) get a HurlStack built with
        // TLSSocketFactory. If that construction throws either checked exception, a default
        // HurlStack is used, so the queue is still created. Later versions use Volley's default
        // stack.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT<= Build.VERSION_CODES.KITKAT){
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            // The cast selects the Volley.newRequestQueue overload that takes a custom stack.
            requestQueue = Volley.newRequestQueue(getActivity(), (HttpStack) hurlStack);
        }
        else{
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        // Stores the application context, which outlives the hosting activity.
        context_my = getActivity().getApplicationContext();
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");

        mydb = new DbHelper(getActivity());
        // Credentials come from columns 1 and 2 of the cursor that query_user returns. The cursor
        // is closed right after it is read, and the values stay in fields so that getParams of
        // every later request can send them.
        Cursor cursorr = mydb.query_user();
        username = cursorr.getString(1);
        password = cursorr.getString(2);
        cursorr.close();

        // Taps on a whole row do nothing here. Actions are wired to views inside each row by
        // CustomListt.getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The first load sends page number "0". The page buttons send their id plus one, so the
        // first button sends "1".
        load_post("0");

        return view;
    }

    /**
     * Posts the credentials and page number, then on success rebuilds the post arrays and the
     * adapter. The first time pages are reported, it also builds the page buttons. A
     * non-cancelable progress dialog covers the wait. Without a connection, dialog_connection is
     * shown instead of sending a request.
     */
    public void load_post(final String page_number) {

        if(isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_userpost_my_post, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_post_list");
                        int count = jsonArray1.length();

                        // A first element whose post_id is the string "false" marks an empty
                        // result, and only the empty box is then shown. If the array itself is
                        // empty, getJSONObject(0) throws JSONException. The catch below handles
                        // it, so nothing is listed but the progress dialog still closes.
                        if (!jsonArray1.getJSONObject(0).getString("post_id").equals("false")) {

                            // Fresh arrays sized to count on each load, so a page with fewer posts
                            // does not keep rows from the previous page.
                            arr_id = new String[count];
                            arr_text_post = new String[count];
                            arr_text_post_full = new String[count];
                            arr_image = new String[count];
                            arr_video = new String[count];
                            arr_cover_video = new String[count];
                            arr_date = new String[count];
                            arr_check_like = new String[count];

                            arr_count_like = new String[count];
                            arr_count_comment = new String[count];

                            arr_user_post = new String[count];
                            arr_user_profile = new String[count];
                            arr_user_grade = new String[count];
                            arr_user_status = new String[count];

                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

                                arr_id[i] = jsonObject1.getString("post_id");
                                arr_text_post[i] = jsonObject1.getString("text_post");
                                arr_text_post_full[i] = jsonObject1.getString("text_post_full");
                                arr_image[i] = jsonObject1.getString("image");
                                arr_video[i] = jsonObject1.getString("video");
                                arr_cover_video[i] = jsonObject1.getString("video_cover");
                                arr_date[i] = jsonObject1.getString("date");
                                arr_check_like[i] = jsonObject1.getString("check_like");
                                arr_count_like[i] = jsonObject1.getString("count_like");
                                arr_count_comment[i] = jsonObject1.getString("count_comment");
                                arr_user_post[i] = jsonObject1.getString("user_post");
                                arr_user_profile[i] = jsonObject1.getString("user_profile");
                                arr_user_grade[i] = jsonObject1.getString("user_grade");
                                arr_user_status[i] = jsonObject1.getString("status");

                                // The arrays are shared and filled in place, so the adapter set on
                                // the last pass of the loop covers every filled row.
                                CustomListt customListt = new CustomListt(getActivity(),
                                        arr_id, arr_text_post, arr_text_post_full, arr_image, arr_video, arr_cover_video, arr_date, arr_check_like, arr_count_like, arr_count_comment,
                                        arr_user_post, arr_user_profile, arr_user_grade, arr_user_status);
                                listView.setAdapter(customListt);
                            }

                            // The first element's "pages" value is either "false", which hides
                            // paging, or a comma-separated list whose length gives the number of
                            // buttons.
                            JSONArray test_count = jsonObject.getJSONArray("response_test_page");
                            JSONObject test_count_item = test_count.getJSONObject(0);

                            if(test_count_item.getString("pages").equals("false"))
                            {
                                ln_paging.setVisibility(View.GONE);
                            }
                            else {
                                // Buttons are built only while the row is empty. That happens on
                                // the first load that reports pages. Later loads started from a
                                // page button keep the existing buttons and their highlight.
                                if (ln_counter.getChildCount() == 0) {
                                    ln_paging.setVisibility(View.VISIBLE);
                                    // For example, a value of "a,b,c" gives three buttons labelled
                                    // 1, 2 and 3, and the entries' own text is not used. split
                                    // drops trailing empty strings, so "a,b," gives only two.
                                    String[] pages = test_count_item.getString("pages").split(",");

                                    for (int i = 0; i < pages.length; i++) {
                                        final TextView textView = new TextView(getActivity());
                                        // The id is the zero-based index, which listener compares
                                        // against child positions and turns into the page number
                                        // id + 1.
                                        textView.setId(i);
                                        textView.setText(""+(i + 1));
                                        textView.setTextSize(14);
                                        // setWidth, setHeight, the padding and the margins below
                                        // take raw pixels, not dp.
                                        textView.setWidth(80);
                                        textView.setHeight(80);
                                        textView.setGravity(Gravity.CENTER);
                                        textView.setPadding(7, 7, 7, 7);

                                        // The first button starts highlighted because the first
                                        // load shows the first page.
                                        if (i == 0) {
                                            textView.setBackgroundColor(getResources().getColor(R.color.greenlight));
                                            textView.setTextColor(getResources().getColor(R.color.colorheadwhite));
                                        } else {
                                            textView.setBackgroundColor(getResources().getColor(R.color.bghead));
                                            textView.setTextColor(getResources().getColor(R.color.colorhead));
                                        }

                                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        linearLayoutParams.setMargins(10, 10, 10, 10);
                                        textView.setLayoutParams(linearLayoutParams);
                                        textView.setOnClickListener(listener);
                                        ln_counter.addView(textView);
                                    }

                                    // Posting defers the scroll until the newly added buttons have
                                    // been laid out. Scrolling at once would use the old content
                                    // width. The scroll view is looked up through the activity,
                                    // not this fragment's view.
                                    getActivity().findViewById(R.id.hz_scroll).post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            ((HorizontalScrollView)getActivity().findViewById(R.id.hz_scroll)).fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                        }
                                    });
                                }
                            }
                        } else {
                            ln_count_test.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both a parsed response and a caught JSONException, because the
                    // catch does not return.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // On a network error only the dialog closes, and the list keeps whatever it
                    // showed before.
                    dialog_load.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("page_number", page_number);
                    return params;
                }
            };

            // 15 * 60000 = 900000 ms, which allows fifteen minutes per attempt. The policy permits
            // one retry, with a backoff multiplier of 1.0.
            request.setRetryPolicy(new DefaultRetryPolicy(15 * 60000,
                    1,
                    1.0f));

            // Queued before dialog_load is created, which still works because Volley delivers
            // responses on the main thread, after this method has returned. By then dialog_load is
            // already assigned when the listeners dismiss it.
            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // BUTTON2 is the older alias for the negative button. Since the dialog is not
            // cancelable, this button is the only way out while waiting. It starts MainActivity
            // but does not cancel the queued request.
            dialog_load.setButton(dialog_load.BUTTON2, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent2 = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent2);
                }
            });

            dialog_load.show();

        }else{
            // No active connection, so a modal retry dialog is shown and no request is sent.
            dialog_connection();
        }
    }

    /**
     * Shared by all page buttons. It recolours every child of ln_counter, highlighting the one
     * whose position equals the tapped view's id, then loads page id + 1. For example, tapping the
     * third button (id 2) sends page_number "3". Each child is cast to TextView, so ln_counter
     * must contain only the page buttons, in id order.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();
            for (int i = 0; i < ln_counter.getChildCount(); i++) {
                TextView tv_counter = (TextView) ln_counter.getChildAt(i);
                if (i == id) {
                    tv_counter.setBackgroundColor(Color.parseColor("#33CC99"));
                    tv_counter.setTextColor(Color.parseColor("#FFFFFF"));
                } else {
                    tv_counter.setBackgroundColor(Color.parseColor("#fcb017"));
                    tv_counter.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }

            load_post((id + 1)+"");
        }
    };

    /**
     * Asks the server to delete one post. On success, a modal alert shows the server's message,
     * and its confirm button starts UserPosts with the extra gototab set to "tab2". On failure,
     * the server's message appears as a toast. No retry policy is set here, so Volley's default
     * applies.
     */
    public void post_delete(final String post_id) {

        if(isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_userpost_post_delete, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The "success" field is compared as a string, so only the exact text
                        // "true" counts as success.
                        if (jsonObject.getString("success").equals("true")) {

                            final AlertDialog dlg_error  = new AlertDialog.Builder(getActivity()).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید" , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dlg_error.dismiss();
                                    Intent intent = new Intent(getActivity(), UserPosts.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("gototab", "tab2");
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            });
                            dlg_error.show();

                        }else {
                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dialog_load.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("post_id", post_id);
                    return params;
                }
            };

            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بررسی  ...");
            dialog_load.setCancelable(false);
            dialog_load.show();

        }else{
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a dialog with a WebView that plays url_video in an HTML5 video element. CustomListt
     * passes the poster's name as title_video. The progress dialog closes after a fixed 3000 ms,
     * whether or not the video has started loading.
     */
    public void dialog_show_video(String title_video, String url_video) {

        di_show_video = new Dialog(getActivity());
        di_show_video.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_show_video.setContentView(R.layout.dialog_userpost_video);

        final TextView tv_title = (TextView) di_show_video.findViewById(R.id.tv_title);
        final ImageView img_di_close = (ImageView) di_show_video.findViewById(R.id.img_di_close);

        dialog_load = new ProgressDialog(getActivity());
        dialog_load.setMessage("لطفا صبر کنید ...");
        dialog_load.setCancelable(false);
        dialog_load.show();

        new Handler().postDelayed(new Runnable() {
            public void run() {

                dialog_load.dismiss();
            }
        },3000);

        tv_title.setText(title_video);

        WebView webview = (WebView) di_show_video.findViewById(R.id.webview);
        // CustomWebClient handles the player's fullscreen request by moving the video view over
        // the whole activity window.
        webview.setWebChromeClient(new CustomWebClient());
        // htmlEncode escapes quotes and angle brackets in the URL, so the URL stays inside the src
        // attribute. The nodownload controlsList and the CSS rule both target the player's
        // download control.
        String video = "<html><head><style type=\"text/css\">video::-internal-media-controls-download-button {display:none;}body{padding:0px;margin:0px;}</style></head><body><video controls width=\"100%\" height=\"100%\" controlsList=\"nodownload\"><source src=\""+TextUtils.htmlEncode(url_video)+"\" type=\"video/mp4\"></video></body></html>";
        // An empty base URL is passed, so the page has no origin of its own and the video loads
        // only from the absolute URL in src.
        webview.loadDataWithBaseURL("",video, "text/html", "UTF-8", "");

        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                di_show_video.dismiss();
            }
        });
        di_show_video.setCancelable(true);
        di_show_video.show();
    }

    /**
     * Renders the post's full HTML text in a dismissable dialog. HtmlResImageGetter resolves img
     * tags in that HTML.
     */
    public void dialog_show_text(String text){

        di_show_text = new Dialog(getActivity());
        di_show_text.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_show_text.setContentView(R.layout.dialog_show_full_text);

        HtmlTextView text_post = (HtmlTextView) di_show_text.findViewById(R.id.text_post);
        text_post.setHtml(text, new HtmlResImageGetter(text_post));

        TextView tv_close_dialog = (TextView) di_show_text.findViewById(R.id.tv_close_dialog);

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                di_show_text.dismiss();
            }
        });

        di_show_text.setCancelable(true);
        di_show_text.show();

    }

    /**
     * Returns true only when the active network exists and reports itself connected. It does not
     * check whether the server can be reached. The manager and info are also stored in fields.
     */
    private boolean isNetworkAvailable() {

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a modal dialog with no cancel. Retry finishes the host activity and starts it again
     * with the same intent, which runs onCreateView and load_post afresh.
     */
    private void dialog_connection() {

        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btnwifi_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btnwifi_retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i = getActivity().getIntent();
                getActivity().finish();
                startActivity(i);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Opens the comment dialog for one post. It fetches that post's comments into list_comment and
     * wires the send and close controls. The request is queued while the dialog is being built,
     * and its response arrives after show() has run, so the response may safely dismiss the
     * dialog.
     */
    private void dialog_post_comment(String post_id){

        di_race_comment = new Dialog(getActivity());
        di_race_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_race_comment.setContentView(R.layout.dialog_comment_race_main);

        final EditText txt_comment = (EditText) di_race_comment.findViewById(R.id.txt_comment);
        ImageButton btn_send_comment = (ImageButton) di_race_comment.findViewById(R.id.btn_send_comment);

        TextView tv_close_dialog = (TextView) di_race_comment.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_loading = (LinearLayout) di_race_comment.findViewById(R.id.lnl_box_load);
        final ListView list_comment = (ListView) di_race_comment.findViewById(R.id.list_cm);


        if(isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_userpost_list_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response_race_comment");
                        int count = jsonArray.length();

                        // A first element whose message_comment is "false" means there is nothing
                        // to show, so a toast appears and the dialog closes. An empty array throws
                        // in getJSONObject(0) and is only logged.
                        if (!jsonArray.getJSONObject(0).getString("message_comment").equals("false")) {

                            message_comment = new String[count];
                            message_comment_admin = new String[count];
                            name_comment = new String[count];
                            date_comment = new String[count];
                            avatar_comment = new String[count];

                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                                message_comment[i] = jsonObject1.getString("message_comment");
                                message_comment_admin[i] = jsonObject1.getString("message_comment_admin");
                                name_comment[i] = jsonObject1.getString("name_comment");
                                date_comment[i] = jsonObject1.getString("date_comment");
                                avatar_comment[i] = jsonObject1.getString("img_avatar");
                            }

                            // The adapter is built once, after the loop, from fully filled arrays.
                            CustomListComment customListComment = new CustomListComment(getActivity() ,
                                    message_comment, message_comment_admin, name_comment, date_comment, avatar_comment);
                            list_comment.setAdapter(customListComment);

                        } else {
                            Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                            di_race_comment.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only the success listener hides the loading box. The error listener leaves
                    // it in place.
                    ln_loading.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("post_id", post_id);

                    return params;
                }
            };

            requestQueue.add(request);

        }else{
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

        // The send button is wired even when the list request was not sent for lack of a
        // connection.
        btn_send_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String comment = txt_comment.getText().toString();

                // Any character counts, so text made only of spaces is still sent.
                if(comment.length() > 0 ){

                    send_comment(post_id, comment );

                }else{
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

        // Back cannot dismiss this dialog, so the close text is the way out.
        di_race_comment.setCancelable(false);
        di_race_comment.show();
    }

    /**
     * Posts a new comment. On success, a modal alert shows the server's message, and its confirm
     * button closes the alert and also any open comment dialog. The null check lets this public
     * method run even when no comment dialog has been created.
     */
    public void send_comment(final String post_id, final String comment) {

        if(isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_userpost_send_comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {

                            final AlertDialog dlg_error  = new AlertDialog.Builder(getActivity()).create();
                            dlg_error.setMessage(jsonObject.getString("message"));
                            dlg_error.setCancelable(false);
                            dlg_error.setButton(DialogInterface.BUTTON_NEUTRAL, "تایید" , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dlg_error.dismiss();

                                    if(di_race_comment!=null){
                                        di_race_comment.dismiss();
                                    }
                                }
                            });
                            dlg_error.show();
                        }else {
                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dialog_load.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("comment", comment);
                    params.put("post_id", post_id);
                    return params;
                }
            };

            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال ارسال دیدگاه ...");
            dialog_load.setCancelable(false);
            dialog_load.show();

        }else{
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a like toggle for one post. On success, the TextView and ImageView passed in are
     * updated directly with the server's count and state, so the list is not reloaded.
     */
    public void post_like(final String post_id, final TextView tv_count_like, final ImageView img_like) {

        if(isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_userpost_post_like, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("success").equals("true")) {

                            tv_count_like.setText(jsonObject.getString("count_like"));

                            // An exact "like" shows the filled heart, and any other status_like
                            // value shows the empty one.
                            if(jsonObject.getString("status_like").equals("like")){
                                img_like.setImageResource(R.drawable.icon_heart);
                            }else{
                                img_like.setImageResource(R.drawable.icon_heart_empty);
                            }

                        }else {
                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dialog_load.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("post_id", post_id);

                    return params;
                }
            };

            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال ثبت ...");
            dialog_load.setCancelable(false);
            dialog_load.show();

        }else{
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a dialog listing the users who liked one post, loaded from the server into list_like.
     * Unlike the comment dialog, a "false" result leaves this dialog open and only shows a toast.
     * Back cannot dismiss it, so the close text is the way out.
     */
    public void load_user_like(String post_id){

        di_user_like = new Dialog(getActivity());
        di_user_like.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_user_like.setContentView(R.layout.dialog_user_post_like_main);

        TextView tv_close_dialog = (TextView) di_user_like.findViewById(R.id.tv_close_dialog);
        final LinearLayout ln_loading = (LinearLayout) di_user_like.findViewById(R.id.lnl_box_load);
        final ListView list_like = (ListView) di_user_like.findViewById(R.id.list_cm);

        if(isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_userpost_list_like, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        // The likers array is read straight from the response, so this request
                        // does not touch the shared jsonObject field.
                        JSONArray jsonArray = new JSONObject(response).getJSONArray("response_user_like");
                        int count = jsonArray.length();

                        if (!jsonArray.getJSONObject(0).getString("user_id").equals("false")) {

                            user_id_like = new String[count];
                            user_degree_like = new String[count];
                            user_name_like = new String[count];
                            user_avatar_like = new String[count];

                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                                user_id_like[i] = jsonObject1.getString("user_id");
                                user_degree_like[i] = jsonObject1.getString("degree");
                                user_name_like[i] = jsonObject1.getString("user_name");
                                user_avatar_like[i] = jsonObject1.getString("avatar");
                            }

                            CustomList_loadlike customList_loadlike = new CustomList_loadlike(getActivity(),user_id_like, user_name_like, user_degree_like,user_avatar_like);

                            list_like.setAdapter(customList_loadlike);

                        } else {
                            Toast.makeText(getActivity(), "خطایی رخ داده است!", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ln_loading.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("post_id", post_id);

                    return params;
                }
            };

            requestQueue.add(request);

        }else{
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

        tv_close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                di_user_like.dismiss();
            }
        });

        di_user_like.setCancelable(false);
        di_user_like.show();

    }

    /**
     * Row adapter over the parallel post arrays. All the arrays must be at least as long as the id
     * array, because the row count comes from the id array and every array is indexed by row
     * position.
     */
    class CustomListt extends ArrayAdapter<String> {

        private String[] arr_id;
        private String[] arr_text_post;
        private String[] arr_text_post_full;
        private String[] arr_image;
        private String[] arr_video;
        private String[] arr_cover_video;
        private String[] arr_date;
        private String[] arr_check_like;

        private String[] arr_count_like;
        private String[] arr_count_comment;

        private String[] arr_user_post;
        private String[] arr_user_profile;
        private String[] arr_user_grade;
        private String[] arr_user_status;

        private Activity context;

        public CustomListt(Activity context, String[] id, String[] text_post, String[] text_post_full, String[] image,
                           String[] video, String[] cover_video, String[] date, String[] check_like, String[] count_like, String[] count_comment,
                           String[] user_post, String[] user_profile, String[] user_grade, String[] user_status) {
            // Passing the id array as the adapter's data makes getCount return arr_id.length.
            super(context, R.layout.list_user_posts, id);

            this.context = context;
            this.arr_id = id;
            this.arr_text_post = text_post;
            this.arr_text_post_full = text_post_full;
            this.arr_image = image;
            this.arr_video = video;
            this.arr_cover_video = cover_video;
            this.arr_date = date;
            this.arr_check_like = check_like;

            this.arr_count_like = count_like;
            this.arr_count_comment = count_comment;

            this.arr_user_post = user_post;
            this.arr_user_profile = user_profile;
            this.arr_user_grade = user_grade;
            this.arr_user_status = user_status;

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call, and the recycled view parameter is not used. So
            // each row gets its own fresh set of listeners below.
            View listViewItem = inflater.inflate(R.layout.list_user_posts, null, true);

            TextView tv_user_name = (TextView) listViewItem.findViewById(R.id.tv_user_name);
            TextView tv_user_grade = (TextView) listViewItem.findViewById(R.id.tv_user_grade);
            TextView tv_date = (TextView) listViewItem.findViewById(R.id.tv_date);
            TextView tv_like = (TextView) listViewItem.findViewById(R.id.tv_like);
            TextView tv_comment = (TextView) listViewItem.findViewById(R.id.tv_comment);
            TextView tv_status = (TextView) listViewItem.findViewById(R.id.tv_status);
            Button btn_delete = (Button) listViewItem.findViewById(R.id.btn_delete);
            ImageView img_post = (ImageView) listViewItem.findViewById(R.id.img_post);
            ImageView img_profile = (ImageView) listViewItem.findViewById(R.id.avatar);
            HtmlTextView text_post = (HtmlTextView) listViewItem.findViewById(R.id.text_post);
            LinearLayout ln_image = (LinearLayout) listViewItem.findViewById(R.id.ln_image);

            // "n" marks a missing value. A post image takes priority over a video cover, and when
            // both are "n" the image area is hidden.
            if(!arr_image[position].equals("n")){

                ln_image.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(arr_image[position]).error(R.drawable.other).into(img_post);

            }else if(!arr_cover_video[position].equals("n")){

                ln_image.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(arr_cover_video[position]).error(R.drawable.other).into(img_post);

                // Only video rows get the video icon on the status label and a tap on the image
                // area. That tap opens the player, with the poster's name as its title.
                tv_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_txb, 0, 0, 0);
                ln_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog_show_video(arr_user_post[position], arr_video[position]);
                    }
                });

            }else{
                ln_image.setVisibility(View.GONE);
            }

            // Status "1" gets a green label, "0" gets an amber one, and any other value gets a red
            // one.
            if(arr_user_status[position].equals("1")){
                tv_status.setText("تایید شده");
                tv_status.setBackgroundColor(Color.parseColor("#33CC99"));
            }else if(arr_user_status[position].equals("0")){
                tv_status.setText("در انتظار تایید");
                tv_status.setBackgroundColor(Color.parseColor("#fcb017"));
            }else{
                tv_status.setText("رد شده");
                tv_status.setBackgroundColor(Color.parseColor("#CC0E00"));
            }

            // The row shows the short text. Tapping it opens the full text through
            // dialog_show_text.
            text_post.setHtml(arr_text_post[position], new HtmlResImageGetter(text_post));

            tv_user_name.setText( "" + arr_user_post[position]);
            tv_user_grade.setText(arr_user_grade[position]);
            tv_date.setText(arr_date[position]);
            tv_like.setText("  "+arr_count_like[position]+" نفر ");
            tv_comment.setText("  "+arr_count_comment[position]+" دیدگاه ");

            Picasso.with(getActivity()).load(arr_user_profile[position]).into(img_profile);

            // Only an exact "dislike" shows the empty heart. Every other value shows the filled
            // heart at the right of the like count.
            if(arr_check_like[position].equals("dislike")){
                tv_like.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_heart_empty), null);
            }else {
                tv_like.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_heart), null);
            }

            // Deletion first asks for confirmation. Yes passes this row's id to post_delete, and
            // No only closes the question.
            btn_delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setMessage("آیا این محتوا را حذف می کنید؟");
                    builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            post_delete(arr_id[position]);
                        }
                    });
                    builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    android.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });

            // Counts are compared as strings, so only an exact "0" leaves the comment count
            // without a tap action. The same rule applies to likes below.
            if(!arr_count_comment[position].equals("0")) {
                tv_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_post_comment(arr_id[position]);
                    }
                });
            }

            if(!arr_count_like[position].equals("0")) {
                tv_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load_user_like(arr_id[position]);
                    }
                });
            }

            text_post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog_show_text(arr_text_post_full[position]);
                }
            });

            return listViewItem;
        }
    }

    /**
     * Row adapter for the comment dialog. Its row count comes from the date array passed to super,
     * so every other array must be at least that long.
     */
    class CustomListComment extends ArrayAdapter<String> {

        private String[] arr_message_comment;
        private String[] arr_message_comment_admin;
        private String[] arr_date_message;
        private String[] arr_name_message;
        private String[] arr_avatar;

        private Activity context;

        public CustomListComment(Activity context, String[] message_comment, String[] message_comment_admin, String[] name_message, String[] date_message , String[] avatars) {
            super(context, R.layout.comment_test_right, date_message);

            this.context = context;
            this.arr_message_comment = message_comment;
            this.arr_message_comment_admin = message_comment_admin;
            this.arr_date_message = date_message;
            this.arr_name_message = name_message;
            this.arr_avatar = avatars;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.comment_test_right, null, true);

            ImageView avatar = (ImageView) listViewItem.findViewById(R.id.avatar);
            TextView name = (TextView) listViewItem.findViewById(R.id.name);
            TextView date = (TextView) listViewItem.findViewById(R.id.date_comment);
            TextView message = (TextView) listViewItem.findViewById(R.id.message_body);

            Picasso.with(getActivity()).load(arr_avatar[position]).into(avatar);
            // Html.fromHtml turns the comment's markup into styled text.
            message.setText(Html.fromHtml(arr_message_comment[position]));
            date.setText(arr_date_message[position]);

            name.setText(arr_name_message[position]);

            // The admin reply box is made visible and filled only when that comment's admin reply
            // is not "n". Otherwise the layout's own visibility applies.
            if(!(arr_message_comment_admin[position]).equals("n"))
            {
                LinearLayout ln_admin = (LinearLayout) listViewItem.findViewById(R.id.ln_admin_answer);
                ln_admin.setVisibility(View.VISIBLE);

                TextView message_admin = (TextView) listViewItem.findViewById(R.id.message_body_admin);
                message_admin.setText(Html.fromHtml(arr_message_comment_admin[position]));
            }
            return listViewItem;
        }
    }

    /**
     * Row adapter for the likers dialog. It reuses the list_scoremonthly row layout and shows each
     * user's degree in its tv_score field. Its row count comes from the user id array.
     */
    class CustomList_loadlike extends ArrayAdapter<String> {

        private String[] arr_user_id_like;
        private String[] arr_user_degree_like;
        private String[] arr_user_name_like;
        private String[] arr_user_avatar_like;

        private Activity context;

        public CustomList_loadlike(Activity context, String[] user_id_like, String[] user_name_like, String[] user_degree_like, String[] user_avatar_like) {
            super(context, R.layout.list_scoremonthly, user_id_like);

            this.context = context;
            this.arr_user_id_like = user_id_like;
            this.arr_user_degree_like = user_degree_like;
            this.arr_user_name_like = user_name_like;
            this.arr_user_avatar_like = user_avatar_like;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.list_scoremonthly, null, true);

            ImageView avatar = (ImageView) listViewItem.findViewById(R.id.avatar);
            TextView name = (TextView) listViewItem.findViewById(R.id.tv_name);
            TextView score = (TextView) listViewItem.findViewById(R.id.tv_score);

            Picasso.with(getActivity()).load(arr_user_avatar_like[position]).into(avatar);
            name.setText(arr_user_name_like[position]);
            score.setText(arr_user_degree_like[position]);

            return listViewItem;
        }
    }

    /**
     * Lets the video player enter fullscreen. onShowCustomView adds the player's view over the
     * activity's decor view in immersive mode, and onHideCustomView removes it and restores the
     * saved UI state.
     */
    public class CustomWebClient extends WebChromeClient {

        protected FrameLayout frame;
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        /**
         * Saved decor-view flags from before fullscreen, restored on hide.
         */
        private int mOriginalSystemUiVisibility;
        /**
         * Starts at 0, which ActivityInfo defines as SCREEN_ORIENTATION_LANDSCAPE. Show requests
         * whatever this holds and hide restores it.
         */
        private int mOriginalOrientation = 0;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns null when the fragment is detached, since there is no activity from which to
            // read resources.
            if (getActivity() == null) {
                return null;
            }

            // Decodes the poster bitmap from a fixed numeric resource id.
            return BitmapFactory.decodeResource(
                    getActivity().getApplicationContext().getResources(), 2130837573);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

            // a custom view is already showing: hide it instead of showing the new one
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }

            // The view and callback are kept so that onHideCustomView can remove this view and
            // notify the WebView later.
            mCustomView = view;
            mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            // On the first show this requests orientation 0, which is landscape. The field then
            // becomes PORTRAIT, so hide restores portrait. Hide resets the field to 0, so the next
            // show requests landscape again.
            getActivity().setRequestedOrientation(mOriginalOrientation);
            mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            mCustomViewCallback = callback;

            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Hides the status and navigation bars and lays content out beneath them, so the video
            // fills the screen until onHideCustomView restores the saved flags.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);

        }

        /**
         * Reverses onShowCustomView. It is also called from there when a fullscreen view is
         * already showing. It uses the stored view and callback, so it expects a prior show.
         */
        @Override
        public void onHideCustomView() {

            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);

            getActivity().setRequestedOrientation(this.mOriginalOrientation);
            this.mOriginalOrientation = 0;
            // Tells the WebView that fullscreen has ended. The callback is then cleared so that a
            // stale one is not reused on the next show.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }
    }
}
