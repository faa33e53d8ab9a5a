/*
 * Shows the signed-in user's lessons and, once one is picked, that lesson's textbooks, fetched
 * from the server by Volley POST requests. onCreateView builds the request queue, reads the stored
 * credentials, wires the list and status-text listeners and then calls load_lesson. load_lesson
 * and load_textbook each parse a JSON array into parallel String arrays kept as fields, bind them
 * to an inner ArrayAdapter and switch which ListView is visible. status_step records which list is
 * on screen so a tap on the status text can lead back to the lessons. Item clicks index the same
 * field arrays by position, so those arrays must match the adapter currently bound.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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

/**
 * Both lists live in one layout; after a successful load only one of listView_lesson and
 * listView_textbook is visible.
 */
public class TextbooksMyTab extends Fragment {
    /**
     * Holds whichever request was built last; load_lesson and load_textbook both overwrite it
     * before queueing.
     */
    private StringRequest rq;
    private RequestQueue requestQueue;
    private ConnectivityManager ConMgn;
    private NetworkInfo NetInfo;
    /**
     * A new progress dialog is created on every load, and the response and error listeners dismiss
     * whichever instance this field holds when they run.
     */
    ProgressDialog dialog_load;
    DbHelper mydb;
    private Typeface font_iransans;
    /**
     * Parallel arrays: index i of ar_textbook_id, ar_title, ar_lesson, ar_subject, ar_grade,
     * ar_type and ar_image all describe the same textbook row, and ar_lesson_id with
     * ar_title_lesson describe the same lesson row.
     */
    private String username, password,
            ar_title[],ar_title_lesson[], ar_lesson[],ar_lesson_id[],
            ar_subject[], ar_grade[], ar_type[], ar_image[],ar_textbook_id[];

    private JSONObject jsonRootObject;
    private JSONArray jsonArray1;
    private Dialog di;
    ListView listView_textbook,listView_lesson;
    private TextView tv_count_status;

    /**
     * 0 while the lesson list is shown and 1 while the textbook list is shown; only in state 1
     * does tapping tv_count_status reload the lessons.
     */
    private int status_step=0;
    ApiUrl apiUrl=new ApiUrl();
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflater_main = inflater.inflate(R.layout.list_my_textbook_main, container, false);
        // On API 16 to 19 the queue is built on a HurlStack with a TLSSocketFactory; on any other
        // level Volley's default stack is used.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            HurlStack hurlStack = null;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // If the socket factory cannot be created, a plain HurlStack is used so the queue
                // is still built.
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), hurlStack);
        } else
            requestQueue = Volley.newRequestQueue(getActivity());

        // The font is loaded once here and applied only to the status text.
        font_iransans=Typeface.createFromAsset(getActivity().getAssets(),"fonts/IRANSansWeb.ttf");

        mydb=new DbHelper(getActivity());
        // Columns 1 and 2 of the cursor from query_user are read as username and password; the
        // cursor is closed right after, so only the two strings are kept for the request
        // parameters.
        Cursor query_user=mydb.query_user();
        username=query_user.getString(1);
        password=query_user.getString(2);
        query_user.close();

        listView_lesson = (ListView)inflater_main.findViewById(R.id.list_lesson);
        listView_textbook = (ListView)inflater_main.findViewById(R.id.list_textbook);
        tv_count_status=(TextView)inflater_main.findViewById(R.id.tv_count_status);

        tv_count_status.setTypeface(font_iransans);

        listView_lesson.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Uses the lesson id at the tapped position; ar_lesson_id was filled in the same
                // loop as the titles the adapter shows, so the positions line up.
                load_textbook(ar_lesson_id[position]);
            }
        });
        listView_textbook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), TextbookDetails.class);
                // The textbook id is passed as the "textbook_id" extra so TextbookDetails knows
                // which item to open.
                intent.putExtra("textbook_id", ar_textbook_id[position]);
                startActivity(intent);
            }
        });
        tv_count_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In state 0 the lessons are already shown, so the tap does nothing.
                if (status_step==1){
                    load_lesson();
                }
            }
        });
        // The lesson list is requested as soon as the view is built; the textbook list is only
        // requested from a lesson click.
        load_lesson();
        return inflater_main;
    }

    /**
     * Posts the credentials and expects an object holding "response_textbook_lesson"; with no
     * active network it shows the connection dialog and sends nothing.
     */
    public void load_lesson(){
        if (isNetworkAvailable()) {
            rq = new StringRequest(Request.Method.POST, apiUrl.url_textbook_my_lesson, new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    try {
                        jsonRootObject = new JSONObject(response);
                        jsonArray1 = jsonRootObject.getJSONArray("response_textbook_lesson");

                        int count = jsonArray1.length();


                        // The first element decides the case; an empty array makes
                        // getJSONObject(0) throw JSONException, which the catch below handles
                        // before the dialog is dismissed.
                        String check_lesson = jsonArray1.getJSONObject(0).getString("lesson_id");


                        // A first lesson_id of "false" means nothing was found; the previous
                        // arrays and adapter stay as they were and only the status text changes.
                        if (!check_lesson.equals("false")) {

                                // The arrays are recreated at the response size, e.g. two lessons
                                // give count 2 and two-element arrays, so a shorter reply cannot
                                // leave stale rows.
                                ar_lesson_id = new String[count];
                                ar_title_lesson = new String[count];


                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject = jsonArray1.getJSONObject(i);
                                ar_lesson_id[i] = jsonObject.getString("lesson_id");
                                ar_title_lesson[i] = jsonObject.getString("title");


                                // Each adapter wraps the whole arrays, so the one bound on the
                                // final pass shows every row once the loop ends.
                                CustomListLesson customList = new CustomListLesson(getActivity(),ar_lesson_id, ar_title_lesson);
                                listView_lesson.setAdapter(customList);

                            }


                            listView_lesson.setVisibility(View.VISIBLE);
                            listView_textbook.setVisibility(View.GONE);
                            // Back in state 0, so the status text becomes a prompt rather than a
                            // back action.
                            status_step=0;
                            tv_count_status.setText("درس را انتخاب کنید");

                        } else
                            tv_count_status.setText("هیچ موردی پیدا نشد");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after success, the not-found case and a parse error alike, so the
                    // dialog never stays open after a response.
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error closes the progress dialog and offers the retry
                    // dialog instead.
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as POST form fields; the credentials come from the values read in
                    // onCreateView.
                    Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    return hashMap;
                }
            };

            // Volley delivers the response on the main thread after this method returns, so
            // dialog_load is assigned below before either listener can use it.
            requestQueue.add(rq);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            // The dialog cannot be dismissed by the user. It closes from either Volley listener
            // or the negative button, which opens Textbooks.
            dialog_load.setCancelable(false);
            // The negative button starts Textbooks while the request may still be pending; the
            // dialog itself stays until a listener dismisses it.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بروزرسانی", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(getActivity(), Textbooks.class);
                    startActivity(intent);

                }
            });
            dialog_load.show();
        } else
            dialog_connection();
    }
    /**
     * Same flow as load_lesson but for one lesson's textbooks, with lesson_id_ added to the
     * parameters and "response_textbook" as the array key.
     */
    public void load_textbook(final String lesson_id_){
        if (isNetworkAvailable()) {
            rq = new StringRequest(Request.Method.POST, apiUrl.url_textbook_my_download, new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    try {
                        jsonRootObject = new JSONObject(response);
                        jsonArray1 =jsonRootObject.getJSONArray("response_textbook");

                        int count = jsonArray1.length();


                        // As with lessons, a first textbook_id of "false" signals an empty result
                        // and an empty array ends in the JSONException catch.
                        String check_textbook = jsonArray1.getJSONObject(0).getString("textbook_id");


                        if (!check_textbook.equals("false")) {

                            // The lists are swapped before parsing, so if a later field is missing
                            // the textbook list is already visible with whatever adapter it held.
                            listView_lesson.setVisibility(View.GONE);
                            listView_textbook.setVisibility(View.VISIBLE);

                            // Seven arrays sized to the response; each row below fills index i of
                            // all of them from one JSON object.
                            ar_textbook_id = new String[count];
                            ar_title = new String[count];
                            ar_lesson = new String[count];
                            ar_subject = new String[count];
                            ar_grade = new String[count];
                            ar_type = new String[count];
                            ar_image = new String[count];

                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject = jsonArray1.getJSONObject(i);
                                ar_textbook_id[i] = jsonObject.getString("textbook_id");
                                ar_title[i] = jsonObject.getString("title");
                                ar_lesson[i] = jsonObject.getString("lesson");
                                ar_subject[i] = jsonObject.getString("subject");
                                ar_grade[i] = jsonObject.getString("grade");
                                ar_type[i] = jsonObject.getString("type");
                                ar_image[i] = jsonObject.getString("image");

                                CustomListTextbook customList = new CustomListTextbook(getActivity(),ar_textbook_id, ar_title, ar_lesson, ar_grade, ar_subject, ar_type, ar_image);
                                listView_textbook.setAdapter(customList);

                            }
                            // State 1 turns the status text into a back action that calls
                            // load_lesson again.
                            status_step=1;
                            tv_count_status.setText("بازگشت به لیست درس ها");
                        }else
                            tv_count_status.setText("هیچ موردی پیدا نشد");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Dismissed on every response path, as in load_lesson.
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    dialog_connection();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    // lesson_id_ is final so the anonymous request can read it when Volley asks
                    // for the parameters.
                    hashMap.put("lesson_id", lesson_id_);
                    return hashMap;
                }
            };

            requestQueue.add(rq);


            // Same non-cancelable dialog and negative button as in load_lesson.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بروزرسانی", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(getActivity(), Textbooks.class);
                    startActivity(intent);

                }
            });
            dialog_load.show();
        } else
            dialog_connection();
    }
    /**
     * Renders lesson titles; the titles array is passed to super, so the row count equals its
     * length, while the lesson id array is accepted but not stored.
     */
    class CustomListLesson extends ArrayAdapter<String> {
        private Activity context;
        private String arr_title_lesson[];
        public CustomListLesson(Activity context, String[] arr_lesson_id, String[] arr_title_lesson) {
            super(context, R.layout.list_lesson_textbook, arr_title_lesson);
            this.context = context;
            this.arr_title_lesson = arr_title_lesson;
        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater_test = context.getLayoutInflater();
            // A new row is inflated on every call; the view argument is not used.
            View rowView = inflater_test.inflate(R.layout.list_lesson_textbook, null, true);
            TextView tv_title = (TextView) rowView.findViewById(R.id.tv_title);
            tv_title.setText(arr_title_lesson[position]);
            return rowView;
        }
    }
    /**
     * Renders one textbook per row from the parallel arrays; arr_title goes to super, so its
     * length sets the row count and every other array must be at least that long.
     */
    class CustomListTextbook extends ArrayAdapter<String> {
        private Activity context;
        private String arr_title[], arr_lesson[], ar_subject[], arr_grade[], arr_type[], arr_image[],arr_textbook_id[];


        public CustomListTextbook(Activity context, String[] arr_textbook_id, String[] arr_title, String[] arr_lesson, String[] arr_grade, String[] ar_subject, String[] arr_type, String[] arr_image) {
            super(context, R.layout.list_textbook, arr_title);
            this.context = context;
            this.arr_textbook_id=arr_textbook_id;
            this.arr_title = arr_title;
            this.arr_grade = arr_grade;
            this.ar_subject = ar_subject;
            this.arr_type = arr_type;
            this.arr_image = arr_image;
            this.arr_lesson = arr_lesson;
        }

        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater_test = context.getLayoutInflater();
            View rowView = inflater_test.inflate(R.layout.list_textbook, null, true);

            TextView tv_textbook_id = (TextView) rowView.findViewById(R.id.tv_textbook_id);
            TextView tv_title = (TextView) rowView.findViewById(R.id.tv_title);
            TextView tv_grade = (TextView) rowView.findViewById(R.id.tv_grade);
            TextView tv_subject = (TextView) rowView.findViewById(R.id.tv_subject);
            TextView tv_type = (TextView) rowView.findViewById(R.id.tv_type);
            TextView tv_lesson = (TextView) rowView.findViewById(R.id.tv_lesson);
            ImageView img_textbook=(ImageView)rowView.findViewById(R.id.img_textbook);

            LinearLayout ln_grade = (LinearLayout) rowView.findViewById(R.id.ln_grade);
            LinearLayout ln_subject = (LinearLayout) rowView.findViewById(R.id.ln_subject);


            // A subject equal to the fixed placeholder string hides the whole subject row instead
            // of printing it.
            if (ar_subject[position].equals("ثبت نشده")) {
                ln_subject.setVisibility(View.GONE);
            } else {
                ln_subject.setVisibility(View.VISIBLE);
                tv_subject.setText("موضوع: " + ar_subject[position]);
            }
            // Grade follows the same rule as subject, with the same placeholder string.
            if (arr_grade[position].equals("ثبت نشده")) {
                ln_grade.setVisibility(View.GONE);
            } else {
                ln_grade.setVisibility(View.VISIBLE);
                tv_grade.setText("پایه: " + arr_grade[position]);
            }


            tv_textbook_id.setText("کد محتوا: "+arr_textbook_id[position]);
            tv_title.setText(arr_title[position]);
            // This sets the grade text again for every row; when ln_grade is hidden the text is
            // set but not seen.
            tv_grade.setText("پایه: " + arr_grade[position]);
            tv_type.setText("نوع: " + arr_type[position]);
            tv_lesson.setText(arr_lesson[position]);

            // Picasso loads the image URL asynchronously into the row and shows the templ_pdf
            // drawable if the load fails.
            Picasso.with(getActivity()).load(arr_image[position]).error(R.drawable.templ_pdf).into(img_textbook);


            return rowView;
        }
    }
    /**
     * Checks the active network through ConnectivityManager; no active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConMgn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetInfo = ConMgn.getActiveNetworkInfo();
        // A network that exists but is not connected also returns false.
        return NetInfo != null && NetInfo.isConnected();

    }
    /**
     * Shows a non-cancelable dialog whose only way out in this class is the retry button.
     */
    private void dialog_connection(){
        di=new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        ((Button)di.findViewById(R.id.dialogwifi_btnretry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Retry restarts the host activity with its original intent, which builds this
                // fragment again and reruns load_lesson.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);

            }
        });
        di.setCancelable(false);
        di.show();
    }
}
