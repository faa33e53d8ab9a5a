/*
 * Shows a list of purchasable packages fetched from a server and lets the user narrow it by
 * package code or by grade and category. onCreateView reads stored credentials and grade from the
 * local database, picks the first search from the fragment arguments, and wires two buttons that
 * open the code and filter dialogs. Every search ends in load_data_search, which posts form
 * parameters with Volley and, on reply, fills parallel String arrays that the CustomListt adapter
 * reads by row position. The filter dialog chains two requests, grade list then categories for the
 * picked grade, and keeps their ids for its filter button. A row's buy button opens PackageDetails
 * with that row's values and the user's charge.
 */
package com.zalbedor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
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

/**
 * State here is shared by callbacks: each search reply replaces the package arrays and
 * user_charge, and each dialog method replaces its matching dialog field.
 */
public class PackageAddTab extends Fragment {
    ListView listView;

    /**
     * jsonObject holds the last parsed search reply; jsonArray1 holds its package rows and
     * jsonArray2 its charge row.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1, jsonArray2;
    private RequestQueue requestQueue;
    private StringRequest request;
    /**
     * Shared by the search and the grade-list load; each load creates a new dialog here, and the
     * callback dismisses whichever dialog the field holds when it runs.
     */
    ProgressDialog dialog_load;
    /**
     * Read once in onCreateView and sent in the form body of every request this fragment makes.
     */
    private String username, password;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Parallel arrays with one slot per package in the last search reply; index i in each array
     * describes the same package, and all are sized from the same reply length.
     */
    private String[] ar_p_id, ar_title_package, ar_price, ar_grade, ar_image_package, ar_description, ar_priod, ar_package_buy
            , ar_package_re_buy, ar_real_price, ar_pdf_demo, ar_video_demo;
    /**
     * Spinner data for the filter dialog, with the id and title of one entry at the same index;
     * the grade arrays are filled by the grade request, the category arrays by the category
     * request.
     */
    private String[] sp_value_grade, sp_id_grade, sp_value_cat, sp_id_cat;
    private String[] arr_test, arr_test_custom, arr_test_desc, arr_test_full, arr_textbook, arr_planning, arr_lesson;

    /**
     * Static, and reset to the hosting activity on each onCreateView.
     */
    private static Context context_my;
    private ProgressBar prg_load_data;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private Dialog di, di_package_filter, di_search_id, di_buy_package;
    private Button btn_filter;
    /**
     * Grade id taken from column index 6 of the stored user row; when non-empty it becomes the
     * filter of the default first search.
     */
    private String user_grade_id;
    private Spinner sp_grade, sp_category;
    /**
     * Charge total parsed from the latest search reply; it is handed to PackageDetails as a
     * string.
     */
    private int user_charge = 0;
    private int price_package = 0;

    private Typeface font_iransans;
    DbHelper mydb;
    ListView list_search;
    private WebView web_description;

    /**
     * Category id last sent by the filter button, or "0" when no category was chosen.
     */
    private String id_cat = "0";

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_package_buy_main, container, false);
        listView = view.findViewById(R.id.list);
        context_my = getActivity();
        // On API 16 through 19 the Volley queue is built on a HurlStack using TLSSocketFactory; if
        // building that factory throws either checked exception, a default HurlStack is used so
        // the queue is still created. All other versions use Volley's default stack.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 19) {
            HttpStack stack;
            try {
                stack = new HurlStack(null, new
                        TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                stack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                stack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), stack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        mydb = new DbHelper(getActivity());
        // The cursor's columns 1, 2 and 6 are read as username, password and grade id; it is
        // closed right after, so these three strings are all that is kept from it.
        Cursor getinfo = mydb.query_user();
        username = getinfo.getString(1);
        password = getinfo.getString(2);
        user_grade_id = getinfo.getString(6);
        getinfo.close();

        // Arguments choose the first search, where "n" means a value is unset and package_id wins
        // over getknow. Example: package_id "n", getknow "12" sends only getknow=12; both "n" fall
        // back to a grade-filtered search, or an unfiltered one when the stored grade id is empty.
        if (getArguments() != null) {
            String package_id = getArguments().getString("package_id");
            String getknow = getArguments().getString("getknow");

            if (!package_id.equals("n")) {
                load_data_search(package_id, null, null, null, null);
            } else if (!getknow.equals("n")) {
                load_data_search(null, null, null, null, getknow);
            } else {
                if (user_grade_id != null && !user_grade_id.equals("")) {
                    load_data_search(null, user_grade_id, null, null, null);
                } else {
                    load_data_search(null, null, null, null, null);
                }
            }
        } else {
            // Without arguments the same grade fallback applies as in the last argument branch.
            if (user_grade_id != null && !user_grade_id.equals("")) {
                load_data_search(null, user_grade_id, null, null, null);
            } else {
                load_data_search(null, null, null, null, null);
            }
        }
        // The first search is already queued by now; this typeface is also reused by Sp_Cat_ar for
        // category rows.
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        Button btn_ad_search_package_id = view.findViewById(R.id.btn_search_id);
        Button btn_ad_search_package = view.findViewById(R.id.btn_search_advance);
        btn_ad_search_package.setTypeface(font_iransans);
        btn_ad_search_package_id.setTypeface(font_iransans);

        // Advanced search opens the grade and category filter dialog, while the code button opens
        // a dialog that searches by package id.
        btn_ad_search_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_filter();
            }
        });
        btn_ad_search_package_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_box_search_code();
            }
        });

        return view;
    }


    /**
     * Posts a package search with username and password plus each non-null filter; a null filter
     * is left out of the form body rather than sent empty. With no network the retry dialog is
     * shown and nothing is queued. The progress dialog is created after queueing, which works
     * because Volley delivers replies on the main thread, so the callbacks can only run after this
     * method returns.
     */
    public void load_data_search(final String package_id, final String grade_id, final String category, final String lesson_id, final String getknow) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_package_search, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        // Expected reply: a response_add_package array of package objects and a
                        // response_total_charge array whose first object carries total_charge as a
                        // string.
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_add_package");
                        int len = jsonArray1.length();
                        // An empty package array makes getJSONObject(0) throw; the catch below
                        // handles it and the progress dialog is still dismissed.
                        JSONObject jsonResponse = jsonArray1.getJSONObject(0);

                        jsonArray2 = jsonObject.getJSONArray("response_total_charge");
                        JSONObject jsonResponse2 = jsonArray2.getJSONObject(0);

                        // The charge is updated even when the reply reports no matching packages.
                        user_charge = Integer.parseInt(jsonResponse2.getString("total_charge"));

                        // A first package whose package_id is the string "false" marks an empty
                        // result; its message field is shown as a toast and the list keeps its
                        // previous adapter.
                        if (!jsonResponse.getString("package_id").equals("false")) {
                            // The arrays are sized to this reply, so rows from an earlier, longer
                            // result do not carry over.
                            ar_p_id = new String[len];
                            ar_title_package = new String[len];
                            ar_price = new String[len];
                            ar_grade = new String[len];
                            ar_image_package = new String[len];
                            ar_description = new String[len];
                            ar_priod = new String[len];
                            ar_package_buy = new String[len];
                            ar_package_re_buy = new String[len];
                            ar_real_price = new String[len];
                            arr_lesson = new String[len];
                            ar_pdf_demo = new String[len];
                            ar_video_demo = new String[len];
                            arr_test = new String[len];
                            arr_test_custom = new String[len];
                            arr_test_desc = new String[len];
                            arr_test_full = new String[len];
                            arr_textbook = new String[len];
                            arr_planning = new String[len];

                            // Each pass copies one package's fields into slot i; a missing key
                            // throws JSONException, which stops the loop and lands in the catch
                            // below.
                            for (int i = 0; i < len; i++) {
                                JSONObject jsonResponse10 = jsonArray1.getJSONObject(i);
                                ar_p_id[i] = jsonResponse10.getString("package_id");
                                ar_title_package[i] = jsonResponse10.getString("title");
                                ar_grade[i] = jsonResponse10.getString("grade");
                                ar_image_package[i] = jsonResponse10.getString("image_package");
                                ar_price[i] = jsonResponse10.getString("price");
                                ar_priod[i] = jsonResponse10.getString("priod");
                                ar_description[i] = jsonResponse10.getString("description");
                                ar_package_buy[i] = jsonResponse10.getString("check_buy_package");
                                ar_package_re_buy[i] = jsonResponse10.getString("check_re_buy_package");
                                ar_real_price[i] = jsonResponse10.getString("price_package");
                                arr_lesson[i] = jsonResponse10.getString("lessons");
                                ar_pdf_demo[i] = jsonResponse10.getString("pdf_demo");
                                ar_video_demo[i] = jsonResponse10.getString("video_demo");
                                arr_test[i] = jsonResponse10.getString("test");
                                arr_test_custom[i] = jsonResponse10.getString("test_custom");
                                arr_test_desc[i] = jsonResponse10.getString("test_descript");
                                arr_test_full[i] = jsonResponse10.getString("test_full");
                                arr_textbook[i] = jsonResponse10.getString("textbook");
                                arr_planning[i] = jsonResponse10.getString("planning");


                                // The adapter takes the whole arrays, and its row count comes from
                                // ar_p_id's length, so every array passed must be at least that
                                // long.
                                CustomListt customListt = new CustomListt(getActivity(),
                                        ar_p_id,
                                        ar_title_package,
                                        ar_price,
                                        arr_lesson,
                                        ar_priod,
                                        ar_grade,
                                        ar_image_package,
                                        ar_description,
                                        ar_package_buy,
                                        ar_package_re_buy,
                                        ar_real_price,
                                        ar_pdf_demo,
                                        ar_video_demo,
                                        arr_test,
                                        arr_test_custom,
                                        arr_test_desc,
                                        arr_test_full,
                                        arr_textbook,
                                        arr_planning);
                                listView.setAdapter(customListt);
                            }
                        } else {
                            Toast toast = Toast.makeText(getActivity(), jsonResponse.getString("message"), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs whether parsing succeeded or threw JSONException, so the progress
                    // dialog does not stay open after a malformed reply.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or server error the dialog is closed and a fixed error toast is
                    // shown; the list is left unchanged.
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    if (package_id != null) {
                        params.put("package_id", package_id);
                    }
                    if (grade_id != null) {
                        params.put("grade_id", grade_id);
                    }
                    if (category != null) {
                        params.put("category", category);
                    }
                    if (lesson_id != null) {
                        params.put("lesson_id", lesson_id);
                    }
                    if (getknow != null) {
                        params.put("getknow", getknow);
                    }
                    return params;
                }
            };
            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    /**
     * True only when an active network exists and reports connected; this says nothing about
     * reaching the server, so a request can still end in the error listener.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Row adapter over the parallel package arrays; a list position is used directly as the index
     * into every array.
     */
    class CustomListt extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_p_id;
        private String[] arr_title_package;
        private String[] arr_price;
        private String[] arr_priod;
        private String[] arr_grade;
        private String[] arr_image_package;
        private String[] arr_description;
        private String[] arr_package_buy;
        private String[] arr_package_re_buy;
        private String[] arr_real_price;
        private String[] arr_lesson;
        private String[] arr_pdf_demo;
        private String[] arr_video_demo;

        private String[] aarr_test;
        private String[] aarr_test_custom;
        private String[] aarr_test_desc;
        private String[] aarr_test_full;
        private String[] aarr_textbook;
        private String[] aarr_planning;


        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // fresh views and a fresh click listener.
            View rowView = layoutInflater.inflate(R.layout.list_package_buy_image, null, true);
            TextView tv_title = rowView.findViewById(R.id.tv_title);
            TextView tv_code = rowView.findViewById(R.id.tv_code);
            TextView tv_price = rowView.findViewById(R.id.tv_price);
            TextView tv_priod = rowView.findViewById(R.id.tv_priod);
            TextView tv_grade = rowView.findViewById(R.id.tv_grade);
            Button btn_buy = rowView.findViewById(R.id.btn_buy);
            ImageView img_package = rowView.findViewById(R.id.img_package);

            tv_grade.setText(arr_grade[position]);
            tv_title.setText(arr_title_package[position]);
            tv_code.setText("کد: " + arr_p_id[position]);
            // Only the price goes through Html.fromHtml, so markup in it is rendered; the other
            // text fields are set as plain strings.
            Spanned span_price = Html.fromHtml(arr_price[position]);
            tv_price.setText(span_price);
            tv_priod.setText(arr_priod[position]);

            // Picasso loads the image URL into the row asynchronously and shows R.drawable.other
            // if loading fails.
            Picasso.with(getActivity())
                    .load(arr_image_package[position])
                    .error(R.drawable.other)
                    .into(img_package);

            LinearLayout ln_test = rowView.findViewById(R.id.ln_test);
            LinearLayout ln_test_custom = rowView.findViewById(R.id.ln_test_custom);
            LinearLayout ln_test_desc = rowView.findViewById(R.id.ln_test_desc);
            LinearLayout ln_test_full = rowView.findViewById(R.id.ln_test_full);
            LinearLayout ln_textbook = rowView.findViewById(R.id.ln_textbook);
            LinearLayout ln_planning = rowView.findViewById(R.id.ln_planning);

            TextView tv_test = rowView.findViewById(R.id.tv_test);
            TextView tv_test_custom = rowView.findViewById(R.id.tv_test_custom);
            TextView tv_test_desc = rowView.findViewById(R.id.tv_test_descript);
            TextView tv_test_full = rowView.findViewById(R.id.tv_test_full);
            TextView tv_textbook = rowView.findViewById(R.id.tv_textbook);
            TextView tv_planning = rowView.findViewById(R.id.tv_planning);

            // Each optional section follows one rule: a value that is "0" after trimming hides the
            // whole line with GONE, and anything else shows the text. Example: " 0" hides ln_test,
            // while "15" shows "15" in tv_test.
            if (!aarr_test[position].trim().equals("0")) {
                tv_test.setText(aarr_test[position]);
                ln_test.setVisibility(View.VISIBLE);
            } else {
                ln_test.setVisibility(View.GONE);
            }
            if (!aarr_test_custom[position].trim().equals("0")) {
                tv_test_custom.setText(aarr_test_custom[position]);
                ln_test_custom.setVisibility(View.VISIBLE);
            } else {
                ln_test_custom.setVisibility(View.GONE);
            }
            if (!aarr_test_desc[position].trim().equals("0")) {
                tv_test_desc.setText(aarr_test_desc[position]);
                ln_test_desc.setVisibility(View.VISIBLE);
            } else {
                ln_test_desc.setVisibility(View.GONE);
            }
            if (!aarr_test_full[position].trim().equals("0")) {
                tv_test_full.setText(aarr_test_full[position]);
                ln_test_full.setVisibility(View.VISIBLE);
            } else {
                ln_test_full.setVisibility(View.GONE);
            }
            if (!aarr_textbook[position].trim().equals("0")) {
                tv_textbook.setText(aarr_textbook[position]);
                ln_textbook.setVisibility(View.VISIBLE);
            } else {
                ln_textbook.setVisibility(View.GONE);
            }
            if (!aarr_planning[position].trim().equals("0")) {
                tv_planning.setText(aarr_planning[position]);
                ln_planning.setVisibility(View.VISIBLE);
            } else {
                ln_planning.setVisibility(View.GONE);
            }


            // The buy button forwards the tapped row's values to PackageDetails as string extras,
            // together with the charge from the latest search reply turned into text with
            // String.valueOf.
            btn_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PackageDetails.class);
                    intent.putExtra("package_id", arr_p_id[position]);
                    // The title extra joins the package title, a fixed label and the package id
                    // into one string.
                    intent.putExtra("title_package", arr_title_package[position] + " کد " + arr_p_id[position]);
                    intent.putExtra("price", arr_price[position]);
                    intent.putExtra("priod", arr_priod[position]);
                    intent.putExtra("description", arr_description[position]);
                    intent.putExtra("package_buy", arr_package_buy[position]);
                    intent.putExtra("package_re_buy", arr_package_re_buy[position]);
                    intent.putExtra("real_price", arr_real_price[position]);
                    intent.putExtra("pdf_demo", arr_pdf_demo[position]);
                    intent.putExtra("video_demo", arr_video_demo[position]);
                    intent.putExtra("user_charge", String.valueOf(user_charge));
                    intent.putExtra("test", arr_test[position]);
                    intent.putExtra("test_custom", arr_test_custom[position]);
                    intent.putExtra("test_desc", arr_test_desc[position]);
                    intent.putExtra("test_full", arr_test_full[position]);
                    intent.putExtra("textbook", arr_textbook[position]);
                    intent.putExtra("planning", arr_planning[position]);
                    startActivity(intent);
                }
            });


            return rowView;
        }

        public CustomListt(Activity context,
                           String[] ar_p_id,
                           String[] ar_title_package,
                           String[] ar_price,
                           String[] arr_lesson,
                           String[] ar_priod,
                           String[] ar_grade,
                           String[] ar_image_package,
                           String[] ar_description,
                           String[] ar_package_buy,
                           String[] ar_package_re_buy,
                           String[] ar_real_price,
                           String[] ar_pdf_demo,
                           String[] ar_video_demo,
                           String[] aarr_test,
                           String[] aarr_test_custom,
                           String[] aarr_test_desc,
                           String[] aarr_test_full,
                           String[] aarr_textbook,
                           String[] aarr_planning
        ) {
            // The superclass receives ar_p_id, so getCount is the number of package ids and
            // getItem returns a package id.
            super(context, R.layout.list_package_buy_image, ar_p_id);
            this.context = context;
            this.arr_p_id = ar_p_id;
            this.arr_title_package = ar_title_package;
            this.arr_price = ar_price;
            this.arr_priod = ar_priod;
            this.arr_grade = ar_grade;
            this.arr_image_package = ar_image_package;
            this.arr_description = ar_description;
            this.arr_package_buy = ar_package_buy;
            this.arr_package_re_buy = ar_package_re_buy;
            this.arr_real_price = ar_real_price;
            this.arr_lesson = arr_lesson;
            this.arr_pdf_demo = ar_pdf_demo;
            this.arr_video_demo = ar_video_demo;
            this.aarr_test = aarr_test;
            this.aarr_test_custom = aarr_test_custom;
            this.aarr_test_desc = aarr_test_desc;
            this.aarr_test_full = aarr_test_full;
            this.aarr_textbook = aarr_textbook;
            this.aarr_planning = aarr_planning;

        }
    }

    /**
     * Shows a no-connection dialog that cannot be cancelled; its retry button finishes the host
     * activity and starts it again with the activity's own intent.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ii = getActivity().getIntent();
                getActivity().finish();
                startActivity(ii);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Spinner adapter for grades. Both the closed view and the dropdown rows read their text from
     * the outer sp_value_grade, not from the objects passed in, so the two must be the same array.
     */
    public class Sp_Grade_ar extends ArrayAdapter<String> {
        public Sp_Grade_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * A new view is inflated for each position; the "" + prefix turns a null title into the
         * text "null" instead of throwing.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent,
                    false);
            TextView main_text = (TextView) mySpinner
                    .findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_grade[position]);
            return mySpinner;
        }
    }

    /**
     * Works like Sp_Grade_ar but reads sp_value_cat and also applies the IRANSans typeface to each
     * row.
     */
    public class Sp_Cat_ar extends ArrayAdapter<String> {
        public Sp_Cat_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent,
                    false);
            TextView main_text = (TextView) mySpinner
                    .findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_cat[position]);
            main_text.setTypeface(font_iransans);
            return mySpinner;
        }
    }

    /**
     * Builds the filter dialog. The grade list loads first, choosing a grade whose id is not "0"
     * loads its categories, and the filter button runs load_data_search with the chosen grade and
     * category. The category section stays hidden until a category load starts.
     */
    private void dialog_filter() {
        di_package_filter = new Dialog(getActivity());
        di_package_filter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_package_filter.setContentView(R.layout.dialog_package_search_add);

        btn_filter = di_package_filter.findViewById(R.id.btn_filter);
        sp_grade = di_package_filter.findViewById(R.id.sp_grade);
        sp_category = di_package_filter.findViewById(R.id.sp_cat);
        final LinearLayout ln_cat = di_package_filter.findViewById(R.id.ln_category);
        final ProgressBar prg_cat = di_package_filter.findViewById(R.id.pg_category);
        final ProgressBar prg_grade = di_package_filter.findViewById(R.id.prg_grade);

        ln_cat.setVisibility(View.GONE);
        //load grade
        if (isNetworkAvailable()) {
            // Grade-list request with credentials only; it replaces the shared dialog_load, so the
            // dismiss calls below close the dialog created for this request.
            request = new StringRequest(Request.Method.POST, apiUrl.url_package_grade_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        JSONArray jsonArray = new JSONObject(response).getJSONArray("response_package_grade");
                        JSONObject jsonResponse = jsonArray.getJSONObject(0);
                        // A first grade_id of "false" leaves the grade arrays as they were, and
                        // the spinner is then given whatever sp_value_grade already holds.
                        if (!jsonResponse.getString("grade_id").equals("false")) {
                            int len = jsonArray.length();
                            sp_id_grade = new String[len];
                            sp_value_grade = new String[len];


                            for (int i = 0; i < len; i++) {
                                JSONObject jsonResponse10 = jsonArray.getJSONObject(i);
                                sp_id_grade[i] = jsonResponse10.getString("grade_id");
                                sp_value_grade[i] = jsonResponse10.getString("grade_title");
                            }

                        }

                        sp_grade.setAdapter(new Sp_Grade_ar(getActivity(), R.layout.sp_search_test, sp_value_grade));
                        prg_grade.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    prg_grade.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری ...");
            // Unlike the search progress dialog, this one can be cancelled by the user.
            dialog_load.setCancelable(true);
            dialog_load.show();
        } else {
            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        }

        // Android also calls onItemSelected for the spinner's initial selection once an adapter is
        // set, not only on user choices. A grade id of "0" skips the category load and leaves the
        // category section as it is.
        sp_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                if (!sp_id_grade[position].equals("0")) {
                    if (isNetworkAvailable()) {
                        ln_cat.setVisibility(View.VISIBLE);
                        prg_cat.setVisibility(View.VISIBLE);
                        //load category
                        request = new StringRequest(Request.Method.POST, apiUrl.url_package_cat_list, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONArray jsonArray = new JSONObject(response).getJSONArray("response_category");
                                    JSONObject jsonResponse = jsonArray.getJSONObject(0);
                                    // A first cat_id of "false" means the grade has no categories;
                                    // a toast is shown and sp_id_cat keeps its earlier contents.
                                    // The spinner is hidden afterwards either way.
                                    if (!jsonResponse.getString("cat_id").equals("false")) {
                                        int len = jsonArray.length();
                                        sp_id_cat = new String[len];
                                        sp_value_cat = new String[len];

                                        for (int i = 0; i < len; i++) {
                                            JSONObject jsonResponse10 = jsonArray.getJSONObject(i);
                                            sp_id_cat[i] = jsonResponse10.getString("cat_id");
                                            sp_value_cat[i] = jsonResponse10.getString("cat_title");
                                        }
                                        sp_category.setAdapter(new Sp_Cat_ar(getActivity(), R.layout.sp_search_test, sp_value_cat));
                                    } else {
                                        Toast.makeText(getActivity(), "هیچ بسته آموزشی فعالی وجود ندارد.", Toast.LENGTH_LONG).show();
                                    }
                                    prg_cat.setVisibility(View.GONE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                prg_cat.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("username", username);
                                params.put("password", password);
                                params.put("grade_id", sp_id_grade[position]);
                                return params;
                            }
                        };
                        requestQueue.add(request);

                    } else {
                        Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Nothing happens until grade ids exist and a grade is selected. Example: with sp_id_grade
        // {"0","7"}, grade position 1 and no categories loaded, this calls load_data_search(null,
        // "7", "0", null, null). The dialog closes only when a search has been started.
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int grade_pos = sp_grade.getSelectedItemPosition();
                if (sp_id_grade == null || grade_pos < 0) {
                    return;
                }
                String grade = sp_id_grade[grade_pos];
                // When no category list has been loaded, or the category spinner has no
                // selection, category "0" is sent.
                int cat_pos = sp_category.getSelectedItemPosition();
                if (sp_id_cat != null && sp_id_cat.length > 0 && cat_pos >= 0) {
                    id_cat = sp_id_cat[cat_pos];
                } else {
                    id_cat = "0";
                }
                load_data_search(null, grade, id_cat, null, null);
                di_package_filter.dismiss();
            }
        });

        TextView tv_close = di_package_filter.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_package_filter.dismiss();
            }
        });

        di_package_filter.setCancelable(true);
        di_package_filter.show();
    }


    /**
     * Search-by-code dialog. The input is trimmed; with a network and a non-empty code, the dialog
     * closes and searches by package_id alone, so no grade or category filter is sent. An empty
     * code shows a toast and keeps the dialog open.
     */
    private void dialog_box_search_code() {
        di_search_id = new Dialog(getActivity());
        di_search_id.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_search_id.setContentView(R.layout.dialog_search_id);

        final Button btn_search = di_search_id.findViewById(R.id.btn_search);
        final EditText txt_code = di_search_id.findViewById(R.id.txt_code);
        txt_code.setHint("کد بسته را وارد نمایید");

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String package_code = txt_code.getText().toString().trim();
                if (isNetworkAvailable()) {
                    if (package_code.length() > 0) {
                        di_search_id.dismiss();
                        load_data_search(package_code, null, null, null, null);
                    } else {
                        Toast.makeText(getActivity(), "لطفا کد بسته را وارد نمایید", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // With no network the server-error text is shown here, not the no-internet
                    // text used in the filter dialog.
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView tv_close = di_search_id.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                di_search_id.dismiss();
            }
        });

        di_search_id.setCancelable(true);
        di_search_id.show();
    }


    /**
     * Simple row adapter. The count comes from ar_title, but each row shows arr_title_grade at the
     * same position, so the second array must be at least as long as the first.
     */
    class CustomListGrade extends ArrayAdapter<String> {
        private Activity context;
        private String[] arr_title_grade;

        public CustomListGrade(Activity context, String[] ar_title,
                               String[] ar_arr_title_grade) {
            super(context, R.layout.list_search_package, ar_title);
            this.context = context;
            this.arr_title_grade = ar_arr_title_grade;
        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            // A new row is inflated for every position without reusing the view passed in, and
            // only its tv_title is filled.
            View rowView = layoutInflater.inflate(R.layout.list_search_package, null, true);
            TextView tv_title_grade = (TextView) rowView.findViewById(R.id.tv_title);
            tv_title_grade.setText(arr_title_grade[position]);
            return rowView;
        }
    }

}
