/*
 * Lets a signed-in user build a custom package: pick one or more grades and a lesson, set a period
 * in months and a number of debugging requests, see the computed price, check a discount code and
 * get a payment link. On view creation it reads the stored credentials, loads the grade list and
 * price limits from the server, and wires two seek bars that reprice on every move through
 * calculate_price. Choosing grades triggers load_lesson, which refills the parallel lesson id and
 * title arrays behind the spinner. The create button validates the choice and opens the
 * pre-payment dialog, whose buttons post the discount and purchase requests. Every request goes
 * through one Volley queue and reuses the dialog_load field.
 */
package com.zalbedor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageCustomTab extends Fragment {

    private Button btn_pre_generate, btn_help;
    private SeekBar sk_priod, sk_debugging;
    private TextView tv_price, tv_priod, tv_debugging, tv_grade;
    /**
     * Comma-joined grade ids such as "3,7", rebuilt from ary_grade_id before each lesson load and
     * each purchase; set to null when load_lesson runs with no grades.
     */
    private String str_grades_selected;
    private Dialog di, di_buy_package, di_help;
    /**
     * Shared progress dialog; each request assigns a new instance, and its response and error
     * listeners dismiss whichever instance the field holds when they run.
     */
    ProgressDialog dialog_load;
    private ImageButton img_clear_grade;

    private LinearLayout ln_debugging;
    private Spinner sp_lesson;
    private ProgressBar prg_lesson;

    private String username, password;
    /**
     * grade_name collects the chosen titles, each followed by ", ", and the trailing separator is
     * trimmed only when the create button is pressed.
     */
    private String grade_name = "", lesson_name = "";
    /**
     * Parallel arrays indexed by spinner position: sp_id_lesson[i] is the server id of the title
     * in sp_value_lesson[i]. The id "0" marks the placeholder entry that means no lesson chosen.
     */
    private String[] sp_id_lesson, sp_value_lesson;
    private String id_lesson_select = "0";
    /**
     * Defaults until the grade response supplies real values: price_debugging is the base price
     * per request and max_debugging the upper request count, which the debugging seek bar covers
     * in steps of 5.
     */
    private int price_debugging = 1500, max_debugging = 100;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private RequestQueue requestQueue;
    private StringRequest request;
    private Typeface font_iransans;

    DbHelper mydb;
    ListView listView;

    ArrayList<String> ary_grade_id = new ArrayList<>();
    /**
     * Grade options for the multi-select dialog, filled once per grade response; ary_grade_id
     * holds the ids currently chosen as strings and ar_already_grade_chosen the same ids as
     * integers for preselection.
     */
    ArrayList<MultiSelectModel> tempMainList_grade = new ArrayList<>();
    ArrayList<Integer> ar_already_grade_chosen = new ArrayList<>();

    ApiUrl apiUrl = new ApiUrl();

    /**
     * API 17 is required because dialog_pre_payment, called from the create button, uses
     * setLayoutDirection.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.package_custom, container, false);

        // On API 16 to 19 the queue gets a HurlStack built on TLSSocketFactory; if that factory
        // throws either checked exception, a default HurlStack is used so the queue is still
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack = null;
            try {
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

        mydb = new DbHelper(getActivity());
        // Columns 1 and 2 of the user row are kept as the username and password that every request
        // below posts.
        Cursor data_user = mydb.query_user();
        username = data_user.getString(1);
        password = data_user.getString(2);
        data_user.close();
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");
        btn_pre_generate = (Button) rootView.findViewById(R.id.btn_create);
        btn_help = (Button) rootView.findViewById(R.id.btn_help);
        sk_priod = (SeekBar) rootView.findViewById(R.id.seek_priod);
        sk_debugging = (SeekBar) rootView.findViewById(R.id.seek_debugging);
        ln_debugging = (LinearLayout) rootView.findViewById(R.id.ln_debugging);
        tv_price = (TextView) rootView.findViewById(R.id.tv_price);
        tv_priod = (TextView) rootView.findViewById(R.id.tv_priod);
        tv_debugging = (TextView) rootView.findViewById(R.id.tv_debugging);
        tv_grade = (TextView) rootView.findViewById(R.id.tv_grade);
        prg_lesson = (ProgressBar) rootView.findViewById(R.id.pg_lesson);
        sp_lesson = (Spinner) rootView.findViewById(R.id.sp_lesson);
        // The spinner starts with a single placeholder whose id is "0", so the create button
        // rejects the order until lessons are loaded and one is picked.
        sp_id_lesson = new String[1];
        sp_value_lesson = new String[1];
        sp_id_lesson[0] = "0";
        sp_value_lesson[0] = "ابتدا پایه تحصیلی را انتخاب کنید";
        // Sp_Lesson_ar draws titles from the sp_value_lesson field rather than the array it is
        // given, so the field and the adapter must always be replaced together, as here.
        sp_lesson.setAdapter(new com.zalbedor.PackageCustomTab.Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson));
        img_clear_grade = (ImageButton) rootView.findViewById(R.id.img_delete_grade);
        btn_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_help();
            }
        });

        sp_lesson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (sp_id_lesson != null) {
                    // Keeps id_lesson_select in step with the spinner; the create button reads the
                    // position again anyway before building the order.
                    id_lesson_select = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                } else {
                    id_lesson_select = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btn_pre_generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trims the final ", " left by the grade dialog, e.g. "A, B, " becomes "A, B".
                grade_name = grade_name.replaceAll(", $", "");
                // List toString gives "[3, 7]"; dropping the space after commas gives "[3,7]", and
                // removing the brackets (and any dots) leaves "3,7".
                str_grades_selected = (ary_grade_id.toString())
                        .replace(", ", ",")  //remove the right spaces from the comma
                        .replaceAll("[\\[.\\]]", "");  //remove the left and right square brackets

                int val_priod = sk_priod.getProgress();
                // The seek bar counts steps of 5 requests, so progress 4 means 20 requests; this
                // product is what the dialog shows and the purchase posts.
                int val_debugging = sk_debugging.getProgress() * 5;

                // Three checks in order: at least one grade, a real lesson (id not "0"), and a
                // request count above zero; each failure shows its own toast and opens no dialog.
                if (ary_grade_id.size() > 0 && sp_id_lesson != null) {
                    if (sp_id_lesson != null) {
                        id_lesson_select = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                    } else {
                        id_lesson_select = "0";
                    }
                    // Title at the same spinner position as the id, shown in the pre-payment
                    // dialog.
                    lesson_name = sp_value_lesson[sp_lesson.getSelectedItemPosition()];
                    if (!id_lesson_select.equals("0")) {
                        if (val_debugging > 0) {
                            // calculate_price expects the seek bar step count, as used for the shown price
                            int val_price_pay = calculate_price(val_priod, sk_debugging.getProgress());
                            dialog_pre_payment(val_priod, val_debugging, val_price_pay, str_grades_selected, id_lesson_select, grade_name, lesson_name);
                        } else {
                            Toast.makeText(getActivity(), "حداقل یکی از موارد را سفارش دهید", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "لطفا درس را انتخاب کنید", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "لطفا پایه و درس را انتخاب کنید", Toast.LENGTH_LONG).show();
                }
            }
        });

        img_clear_grade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both grade lists and puts back the one-entry placeholder spinner, so the
                // create button again reports that a grade and lesson are needed.
                ary_grade_id.clear();
                ar_already_grade_chosen.clear();
                tv_grade.setText("پایه تحصیلی را انتخاب کنید");
                img_clear_grade.setVisibility(View.GONE);
                sp_id_lesson = null;
                sp_value_lesson = null;
                sp_id_lesson = new String[1];
                sp_value_lesson = new String[1];
                sp_id_lesson[0] = "0";
                sp_value_lesson[0] = "ابتدا پایه تحصیلی را انتخاب کنید";
                sp_lesson.setAdapter(new com.zalbedor.PackageCustomTab.Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson));
            }
        });
        sk_priod.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The period is whole months; progress below 1 is forced to 1, so the price
                // formula never sees a zero period from this bar.
                tv_priod.setText(progress + " ماهه ");
                if (progress < 1) {
                    sk_priod.setProgress(1);
                    tv_priod.setText("1 ماهه ");
                }
                // Passes the debugging bar's step count, not the request count, because
                // calculate_price multiplies by 5 itself.
                int val_debugging = sk_debugging.getProgress();

                int val_price = calculate_price(progress, val_debugging);
                tv_price.setText(val_price + " تومان ");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Maximum steps for the default limit: 100 / 5 = 20; the grade response may replace this
        // with the server's limit.
        sk_debugging.setMax(max_debugging / 5);

        sk_debugging.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows requests (progress × 5); progress below 1 is forced to one step,
                // i.e. 5 requests.
                tv_debugging.setText((progress * 5) + " درخواست ");
                if (progress < 1) {
                    sk_debugging.setProgress(1);
                    tv_debugging.setText("5 درخواست ");
                }
                int get_priod = sk_priod.getProgress();
                // Step count, matching what the period listener passes to calculate_price.
                int val_debugging = progress;
                int val_price = calculate_price(get_priod, val_debugging);
                tv_price.setText(val_price + " تومان ");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        tv_grade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_selection_grade();
            }
        });

        // With no connection no grade list is loaded and the connection dialog offers only a
        // restart of the activity.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_package_custom_grade, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // Only element 0 is checked for the marker value "false" in grade_id;
                        // otherwise every element becomes a MultiSelectModel, and a non-numeric id
                        // makes parseInt throw.
                        JSONArray response_grade = jsonObject.getJSONArray("response_package_grade");
                        JSONArray response_package_price = jsonObject.getJSONArray("response_package_price");
                        JSONObject response_grade_foreach = response_grade.getJSONObject(0);
                        JSONObject response_package_price_foreach = response_package_price.getJSONObject(0);

                        String grade_id = response_grade_foreach.getString("grade_id");
                        if (!grade_id.equals("false")) {
                            int count_grade = response_grade.length();

                            for (int i = 0; i < count_grade; i++) {
                                response_grade_foreach = response_grade.getJSONObject(i);

                                grade_id = response_grade_foreach.getString("grade_id");
                                String grade_title = response_grade_foreach.getString("grade_title");
                                int grade_id_int = Integer.parseInt(grade_id);
                                tempMainList_grade.add(new MultiSelectModel(grade_id_int, grade_title));
                            }
                        }

                        // A "false" price keeps the defaults of 1500 and 100; otherwise both
                        // values are parsed and the debugging bar's maximum is recomputed from the
                        // new limit.
                        String price_debugging_temp = response_package_price_foreach.getString("price_debugging");
                        if (!price_debugging_temp.equals("false")) {
                            price_debugging = Integer.parseInt(response_package_price_foreach.getString("price_debugging"));
                            max_debugging = Integer.parseInt(response_package_price_foreach.getString("max_debugging"));
                            sk_debugging.setMax(max_debugging / 5);
                        }
                    } catch (JSONException e) {
                        // A JSON error leaves whatever grades were added before it; the loading
                        // dialog is still dismissed below.
                        e.printStackTrace();
                    }
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError erorr) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Each request body carries the stored credentials as form fields.
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            requestQueue.add(request);

            // The dialog is created after the request is queued; Volley delivers responses on the
            // main thread, which is busy in this method, so dialog_load is set before the response
            // listener can run.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری ...");
            dialog_load.setCancelable(true);
            dialog_load.show();

        } else {
            dialog_connection();
        }

        return rootView;
    }

    //-----------------------------------------------Load lesson------------------------------------------------------//
    public void load_lesson() {
        // Needs at least one chosen grade; with none it clears str_grades_selected, shows a toast
        // and leaves the spinner unchanged.
        if (ary_grade_id.size() > 0) {
            // Same list-to-string conversion as the create button, giving e.g. "3,7" for the
            // grade_id parameter.
            str_grades_selected = (ary_grade_id.toString())
                    .replace(", ", ",")  //remove the right spaces from the comma
                    .replaceAll("[\\[.\\]]", "");  //remove the left and right square brackets

            if (isNetworkAvailable()) {

                request = new StringRequest(Request.Method.POST, apiUrl.url_package_custom_lesson, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray response_lesson = jsonObject.getJSONArray("response_package_lesson");
                            JSONObject response_lesson_foreach = response_lesson.getJSONObject(0);
                            String lesson_id;
                            String lesson_title;
                            lesson_id = response_lesson_foreach.getString("lesson_id");
                            // A "false" lesson_id in element 0 means no lessons for these grades:
                            // the toast is shown and the previous arrays and spinner stay in
                            // place.
                            if (!lesson_id.equals("false")) {
                                int count_lesson = response_lesson.length();
                                // Both arrays are replaced with the response's length and filled
                                // in the same order, keeping ids and titles aligned by position
                                // before the new adapter is set.
                                sp_id_lesson = new String[count_lesson];
                                sp_value_lesson = new String[count_lesson];
                                for (int i = 0; i < count_lesson; i++) {
                                    response_lesson_foreach = response_lesson.getJSONObject(i);

                                    lesson_id = response_lesson_foreach.getString("lesson_id");
                                    lesson_title = response_lesson_foreach.getString("lesson_title");

                                    sp_id_lesson[i] = lesson_id;
                                    sp_value_lesson[i] = lesson_title;
                                }
                                sp_lesson.setAdapter(new com.zalbedor.PackageCustomTab.Sp_Lesson_ar(getActivity(), R.layout.sp_search_test, sp_value_lesson));
                            } else {
                                Toast.makeText(getActivity(), "درسی پیدا نشد", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog_load.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError erorr) {
                        dialog_load.dismiss();
                        Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("username", username);
                        params.put("password", password);
                        params.put("grade_id", str_grades_selected);
                        return params;
                    }
                };
                requestQueue.add(request);

                dialog_load = new ProgressDialog(getActivity());
                dialog_load.setMessage("در حال بارگذاری ...");
                dialog_load.setCancelable(true);
                dialog_load.show();
            } else {
                dialog_connection();
            }
        } else {
            str_grades_selected = null;
            Toast.makeText(getActivity(), "ابتدا پایه تحصیلی را انتخاب کنید", Toast.LENGTH_LONG).show();
        }
    }

    //-----------------------------------------------Network Connect-----------------------------//
    private boolean isNetworkAvailable() {
        // Stores the manager and network info in fields; returns true only when an active network
        // exists and reports itself connected.
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //-------------------------------------------------------------------Dialog wifi------------------------------------------------
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_retry = (Button) di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry finishes the host activity and starts it again with its own intent, so the
                // whole screen, including this fragment, is rebuilt.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        // Not cancelable, so the only way out is the retry button.
        di.setCancelable(false);
        di.show();
    }

    public void dialog_selection_grade() {
        // Rebuilds the preselection from the current choice so the dialog opens with those grades
        // already ticked.
        ar_already_grade_chosen.clear();
        for (String id : ary_grade_id) ar_already_grade_chosen.add(Integer.parseInt(id));
        MultiSelectDialog multiSelectDialog = new MultiSelectDialog()
                .title("انتخاب پایه تحصیلی") //setting title for dialog
                .titleSize(20)
                .positiveText("انتخاب")
                .negativeText("لغو")
                .setMinSelectionLimit(0) //minimum checkbox selection limit
                .setMaxSelectionLimit(tempMainList_grade.size()) //maximum checkbox selection limit
                .preSelectIDsList(ar_already_grade_chosen) //List of ids that you need to be selected
                .multiSelectList(tempMainList_grade) // the multi select model list with ids and name
                .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {
                        // The choice is rebuilt from scratch on each submit; an id already added
                        // is skipped so grade_name gets no duplicate titles.
                        ary_grade_id.clear();
                        grade_name = "";
                        for (int i = 0; i < selectedIds.size(); i++) {
                            if (!ary_grade_id.contains(Integer.toString(selectedIds.get(i)))) {
                                ary_grade_id.add(Integer.toString(selectedIds.get(i)));
                                grade_name += selectedNames.get(i) + ", ";
                            }
                        }

                        if (ary_grade_id.size() > 0) {
                            img_clear_grade.setVisibility(View.VISIBLE);
                            int counting = ary_grade_id.size();
                            tv_grade.setText("انتخاب پایه (" + counting + " مورد انتخاب شد) ");
                        } else {
                            tv_grade.setText("پایه تحصیلی را انتخاب کنید");
                        }
                        // Runs even when nothing was selected; load_lesson then only shows a
                        // toast.
                        load_lesson();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getActivity(), "لغو شد", Toast.LENGTH_LONG).show();
                    }
                });

        multiSelectDialog.show(getFragmentManager(), "multiSelectDialog");
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void dialog_pre_payment(int priod, int debugging, int val_price, String str_grade, String str_lesson, String key_grade_name, String key_lesson_name) {
        di_buy_package = new Dialog(getActivity());
        di_buy_package.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_buy_package.setContentView(R.layout.dialog_package_custom);
        di_buy_package.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // These locals shadow the fragment's fields of the same names and refer to views inside
        // the payment dialog only.
        TextView tv_grade, tv_lesson, tv_price, tv_priod, tv_debugging;
        tv_grade = (TextView) di_buy_package.findViewById(R.id.tv_grade);
        tv_lesson = (TextView) di_buy_package.findViewById(R.id.tv_lesson);
        tv_price = (TextView) di_buy_package.findViewById(R.id.tv_price);
        tv_priod = (TextView) di_buy_package.findViewById(R.id.tv_priod);
        tv_debugging = (TextView) di_buy_package.findViewById(R.id.tv_debugging);
        EditText txt_discount_code = (EditText) di_buy_package.findViewById(R.id.txt_discount_code);
        Button btn_ditail = (Button) di_buy_package.findViewById(R.id.btn_discount);
        Button btn_pay = (Button) di_buy_package.findViewById(R.id.btn_pay);

        tv_price.setText(val_price + " تومان ");
        tv_priod.setText(priod + " ماهه ");
        tv_debugging.setText(debugging + " درخواست ");
        tv_grade.setText(key_grade_name);
        tv_lesson.setText(key_lesson_name);

        btn_ditail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable()) {
                    // The code is read when the button is pressed, so editing the field after a
                    // check changes what the next request sends.
                    String str_discount = txt_discount_code.getText().toString().trim();

                    request = new StringRequest(Request.Method.POST, apiUrl.url_package_custom_discount, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.getString("success").equals("true")) {
                                    // On success the server's price, parsed as HTML, replaces the
                                    // displayed price; val_price itself is unchanged, so later
                                    // requests still post the price computed before any discount.
                                    tv_price.setText(Html.fromHtml(jsonObject.getString("price")));
                                } else {
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog_load.dismiss();
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError erorr) {
                            dialog_load.dismiss();
                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("username", username);
                            params.put("password", password);
                            params.put("discount_code", str_discount);
                            // The server is given the computed price together with the code, and
                            // its reply supplies the discounted figure.
                            params.put("price", ("" + val_price));
                            return params;
                        }
                    };
                    requestQueue.add(request);
                    dialog_load = new ProgressDialog(getActivity());
                    dialog_load.setMessage("در حال بررسی ...");
                    dialog_load.setCancelable(false);
                    // This button only dismisses the dialog; the queued request stays in the queue
                    // and its listener still runs when the response arrives.
                    dialog_load.setButton(Dialog.BUTTON_NEGATIVE, "لغو ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog_load.dismiss();
                        }
                    });
                    dialog_load.show();
                } else {
                    Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
                }

            }
        });
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkAvailable()) {
                    // The discount code is posted again with the purchase, whether or not it was
                    // checked first.
                    String str_discount = txt_discount_code.getText().toString().trim();

                    request = new StringRequest(Request.Method.POST, apiUrl.url_package_custom_buy, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.getString("success").equals("true")) {
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                                    // On success the server's url_pay is opened with ACTION_VIEW,
                                    // so payment continues in whichever app handles that link.
                                    String url_pay = jsonObject.getString("url_pay");
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url_pay));
                                    startActivity(intent);

                                } else {
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog_load.dismiss();
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError erorr) {
                            dialog_load.dismiss();
                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("username", username);
                            params.put("password", password);
                            // Purchase fields: request count, months, comma-joined grade ids, one
                            // lesson id and the computed price.
                            params.put("debugging", ("" + debugging));
                            params.put("priod", ("" + priod));
                            params.put("grade_id", str_grade);
                            params.put("lesson_id", str_lesson);
                            params.put("price", ("" + val_price));
                            params.put("discount_code", str_discount);
                            return params;
                        }
                    };
                    requestQueue.add(request);
                    dialog_load = new ProgressDialog(getActivity());
                    dialog_load.setMessage("در حال بررسی اطلاعات");
                    dialog_load.setCancelable(false);
                    dialog_load.setButton(Dialog.BUTTON_NEGATIVE, "لغو ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog_load.dismiss();
                        }
                    });
                    dialog_load.show();
                } else {
                    Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نمی باشد.", Toast.LENGTH_LONG).show();
                }

            }
        });

        TextView tv_close = (TextView) di_buy_package.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_buy_package.dismiss();
            }
        });
        di_buy_package.setCancelable(true);
        di_buy_package.show();
    }

    public void dialog_help() {
        di_help = new Dialog(getActivity());
        di_help.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_help.setContentView(R.layout.dialog_help_custom_package);
        // JavaScript is enabled on this view, which shows only the inline help HTML built below.
        WebView wb_help = (WebView) di_help.findViewById(R.id.wb_help);
        wb_help.getSettings().setJavaScriptEnabled(true);
        String text = "<html><head>"
                + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}"
                + "body,p,span {font-family: MyFont;"
                + "font-size: medium;"
                + "text-align:justify;}"
                + "</style></head>"
                + "<body>"
                + "<div style=\"margin:10px;;padding:5px;\">\n" +
                "<ul style=\"list-style: disc;\">\n" +
                "<p style=\"direction:rtl;\"><b>توضیحات</b></p>\n" +
                "<li style=\"text-align:justify;\">در صورت درخواست رفع اشکال درسی در کوتاه ترین زمان ممکن مکالمه شما با دبیران و اساتید مورد تایید کالج دانشگاه فردوسی مشهد شروع می شود و تا زمانی که جواب سوالتان را متوجه نشوید مکالمه شما ادامه پیدا می کند.</li>\n" +
                "<li style=\"text-align:justify;\"> تعداد زیادی از کاربران پرگاس با استفاده از امکان رفع اشکال آرشیو ارزشمندی برای استفاده دیگر کاربران جمع آوری کرده اند، پس با خیال راحت از امکان رفع اشکال نهایت لذت را ببرید.</li>\n" +
                "<p style=\"direction:rtl;\"><b>محاسبه قیمت</b></p>\n" +
                "<li style=\"text-align:justify;\">نحوه محاسبه بهای بسته سفارشی شما بر اساس محتوایی است که در آن قرار می دهید.</li>\n" +
                "<li style=\"text-align:justify;\">حداقل مبلغ برای سفارش بسته آموزشی 15 هزار تومان می باشد.</li>\n" +
                "</ul><hr><ul>" +
                "<p style=\"direction:rtl;\"><b>مثال</b></p>\n" +
                "<li style=\"direction:rtl;\">در صورتی که شما یک بسته رفع اشکال درسی نیاز دارید می توانید با انتخاب پایه تحصیلی خود و درس مورد نیاز تعدادی سوال با زمانبندی مناسب انتخاب کنید سپس بسته خود را بسازید." +
                "</li>\n" +
                "</ul>" +
                "</div>"
                + "</body></html>";

        wb_help.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");
        TextView tv_close = (TextView) di_help.findViewById(R.id.tv_close_dialog);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_help.dismiss();
            }
        });
        di_help.setCancelable(true);
        di_help.show();
    }

    /**
     * Takes the months and the debugging step count. With price_debugging 1500, months 1 and 2
     * steps: price_20_debugging = 2 × 5 × 5 = 50, price_plus = 0, per-request price 1500 + 0 − 50
     * = 1450, total 1450 × 2 × 5 = 14500.
     */
    public int calculate_price(int counting_priod, int counting_debugging) {
        // The per-request price drops by 5 for each request: 2 steps are 10 requests, so 50 off.
        int price_20_debugging = (counting_debugging * 5) * 5;
        // Each month beyond the first adds 100 to the per-request price, e.g. 3 months adds 200.
        int price_plus = (counting_priod - 1) * 100;
        int price_start = price_debugging + price_plus - price_20_debugging;
        // Scales the per-request price by the request count, which is steps × 5.
        price_start = price_start * counting_debugging * 5;
        return price_start;
    }

    /**
     * Spinner adapter for lesson titles; getView and getDropDownView both go through
     * getCustomView, so the closed spinner and its list look the same.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {
        public Sp_Lesson_ar(Context context, int layoutResourceId, String[] item) {
            super(context, layoutResourceId, item);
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
         * Inflates a new row for each call without reusing convertView and takes the title from
         * the fragment's sp_value_lesson at this position, then applies the IRANSans font loaded
         * in onCreateView.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent, false);
            TextView main_text = (TextView) mySpinner.findViewById(R.id.tv_title_item);
            main_text.setText("" + sp_value_lesson[position] + "");
            main_text.setTypeface(font_iransans);
            return mySpinner;
        }
    }
}
