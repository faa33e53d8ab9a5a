/*
 * Extends RecyclerView to swap itself with a separate empty-state view. When the adapter is set,
 * the empty view is set, or the adapter reports inserts, removals or a full change, it checks the
 * item count. At zero items it shows the empty view and hides the list, and otherwise it does the
 * reverse. A single observer is moved from the old adapter to the new one, so only the current
 * adapter drives visibility.
 */
package com.zalbedor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewEmptySupport extends RecyclerView {
    private View emptyView;
    /**
     * Only events that can change the item count are handled; range-changed and moved events keep
     * the count the same, so they need no check.
     */
    final private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerViewEmptySupport(Context context){
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attr){
        super(context, attr);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);
    }

    /**
     * The check does nothing until both an empty view and an adapter exist, so setAdapter and
     * setEmptyView can be called in either order and the later call applies the state. For
     * example, a count of 0 makes the empty view VISIBLE and the list GONE, while a count of 3
     * does the opposite.
     */
    void checkIfEmpty(){
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible =
                    getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregistering stops the replaced adapter from toggling visibility afterwards.
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // This applies the state at once for the new adapter's current count; with a null adapter
        // the check is skipped and visibility stays as it was.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView){
        this.emptyView = emptyView;
        checkIfEmpty();
    }
}
