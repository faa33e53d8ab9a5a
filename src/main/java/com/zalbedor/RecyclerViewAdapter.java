/*
 * Shows a list of tests built from six parallel string lists passed in by the caller, one row per
 * index. Each row shows the test's id, name, type title and lesson, plus an expiry block when the
 * test has one. A button on each row opens one of three detail screens, chosen by the test's type
 * key, and passes the test id to it. The row count comes from the id list, so every list is read
 * at the same index.
 */
package com.zalbedor;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Every list is indexed by row position, and getItemCount uses a_test_id, so each other list needs
 * at least that many entries or get(position) throws IndexOutOfBoundsException.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private ArrayList<String> a_test_id = new ArrayList<>();
    private ArrayList<String> a_test_name = new ArrayList<>();
    private ArrayList<String> a_test_type = new ArrayList<>();
    private ArrayList<String> a_test_type_title = new ArrayList<>();
    private ArrayList<String> a_lesson = new ArrayList<>();
    private ArrayList<String> a_date_expire = new ArrayList<>();
    private Context mContext;

    /**
     * The constructor keeps the caller's list references as given, so all six lists must stay
     * aligned index by index.
     */
    public RecyclerViewAdapter(Context context, ArrayList<String> a_test_id, ArrayList<String> a_test_name, ArrayList<String> a_test_type, ArrayList<String> a_test_type_title,
                               ArrayList<String> a_lesson, ArrayList<String> a_date_expire) {
        this.a_test_id = a_test_id;
        this.a_test_name = a_test_name;
        this.a_test_type = a_test_type;
        this.a_test_type_title = a_test_type_title;
        this.a_lesson = a_lesson;
        this.a_date_expire = a_date_expire;
        this.mContext = context;
    }

    @Override
    public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from list_test_suggest with attachToRoot false, because
        // RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_test_suggest, parent,false);
        RecyclerViewAdapter.ViewHolder holder = new RecyclerViewAdapter.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapter.ViewHolder holder, final int position) {

        holder.tv_test_id.setText(a_test_id.get(position));
        holder.tv_test_name.setText(a_test_name.get(position));
        // a_test_type_title supplies the label shown to the user, while a_test_type holds the key
        // that the click handler uses to pick a screen.
        holder.tv_type_test.setText(a_test_type_title.get(position));
        holder.tv_lesson.setText(a_lesson.get(position));

        // "n" marks a test without an expiry date
        if(!a_date_expire.get(position).equals("n")){
            holder.ln_expire.setVisibility(View.VISIBLE);
            // The expiry text is parsed as HTML, so any markup in it is rendered rather than shown
            // as plain text.
            holder.tv_date_expire.setText(Html.fromHtml(a_date_expire.get(position)));
        }else{
            // Holders are recycled, so this branch is needed to hide an expiry block left over
            // from an earlier row; GONE also frees the block's space.
            holder.ln_expire.setVisibility(View.GONE);
        }

        // Each bind sets a new listener, which replaces the one left by the row's previous use.
        holder.btn_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The type key picks the screen: "test" opens TestsDetails, "test_desc" opens
                // TestsDescDetails, and "test_full" opens TestsFullDetails, and any other value
                // makes the click do nothing. For example, type "test_full" with id "42" starts
                // TestsFullDetails with extra test_id "42".
                if (a_test_type.get(position).equals("test")) {
                    Intent intent = new Intent(v.getContext(),TestsDetails.class);
                    intent.putExtra("test_id", a_test_id.get(position));
                    v.getContext().startActivity(intent);
                }else if(a_test_type.get(position).equals("test_desc")){

                    Intent intent = new Intent(v.getContext(),TestsDescDetails.class);
                    intent.putExtra("test_id", a_test_id.get(position));
                    v.getContext().startActivity(intent);


                }else if(a_test_type.get(position).equals("test_full")){
                    Intent intent = new Intent(v.getContext(),TestsFullDetails.class);
                    intent.putExtra("test_id", a_test_id.get(position));
                    v.getContext().startActivity(intent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return a_test_id.size();
    }

    /**
     * The holder looks up the row's child views once, so binding does not repeat the findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tv_test_id;
        TextView tv_test_name;
        TextView tv_type_test;
        TextView tv_lesson;
        TextView tv_date_expire;
        Button btn_show;
        LinearLayout ln_expire;

        TextView lesson;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_test_id = itemView.findViewById(R.id.tv_test_id);
            // The field names differ from the layout ids: the name goes into tv_test_title and the
            // type title into tv_type_title.
            tv_test_name = itemView.findViewById(R.id.tv_test_title);
            tv_type_test = itemView.findViewById(R.id.tv_type_title);
            tv_lesson = itemView.findViewById(R.id.tv_lesson);

            tv_date_expire = itemView.findViewById(R.id.tv_date_expire);

            btn_show = itemView.findViewById(R.id.btn_show);
            // This is the container around the expiry text, and onBindViewHolder shows or hides it
            // as a whole.
            ln_expire =  itemView.findViewById(R.id.ln_date_expire);


        }
    }
}
