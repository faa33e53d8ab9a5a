/*
 * Shows one row per textbook file, built from six parallel lists passed in by the caller. Both the
 * row count and each row's text come from a_file_title, so binding reads only that list. On each
 * bind the adapter also writes that list's size to the debug log.
 */
package com.zalbedor;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerViewAdapterTextbookFile  extends RecyclerView.Adapter<RecyclerViewAdapterTextbookFile.ViewHolder> {

    private ArrayList<String> a_file_id = new ArrayList<>();
    private ArrayList<String> a_file_type = new ArrayList<>();
    private ArrayList<String> a_file_title = new ArrayList<>();
    private ArrayList<String> a_file_size = new ArrayList<>();
    private ArrayList<String> a_file_name = new ArrayList<>();
    private ArrayList<String> a_file_src = new ArrayList<>();
    private Context mContext;

    /**
     * The constructor stores the caller's list references directly, so later changes to
     * a_file_title change what the next count and bind return.
     */
    public RecyclerViewAdapterTextbookFile(Context context, ArrayList<String> a_file_id, ArrayList<String> a_file_type, ArrayList<String> a_file_title, ArrayList<String> a_file_size,
                                           ArrayList<String> a_file_name, ArrayList<String> a_file_src) {

        this.a_file_id = a_file_id;
        this.a_file_type = a_file_type;
        this.a_file_title = a_file_title;
        this.a_file_size = a_file_size;
        this.a_file_name = a_file_name;
        this.a_file_src = a_file_src;

        this.mContext = context;
    }

    @Override
    public RecyclerViewAdapterTextbookFile.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from dialog_list_textbook_file_main without attaching it, because
        // RecyclerView adds it to the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list_textbook_file_main, parent,false);
        RecyclerViewAdapterTextbookFile.ViewHolder holder = new RecyclerViewAdapterTextbookFile.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapterTextbookFile.ViewHolder holder, int position) {

        // position always lies between 0 and a_file_title.size() - 1, since getItemCount returns
        // that size.
        holder.tv_title.setText(a_file_title.get(position));

        // This runs on every bind, so it logs once for each row that scrolls into view, under the
        // tag "src: ".
        Log.d("src: ", "siiiiiiiiiiize: "+String.valueOf(a_file_title.size()));
    }

    @Override
    public int getItemCount() {
        return a_file_title.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tv_title;
        public ViewHolder(View itemView) {
            super(itemView);

            // The file title is shown in the view with id tv_file_name.
            tv_title = itemView.findViewById(R.id.tv_file_name);

        }

    }
}
