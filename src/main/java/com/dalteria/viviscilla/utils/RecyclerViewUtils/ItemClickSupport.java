/*
 * Adds row click callbacks to a RecyclerView. One instance per RecyclerView is kept as a view tag.
 * It sets a shared click listener on each child as it attaches, and that listener maps the clicked
 * child back to its adapter position before calling the registered OnItemClickListener. Callers
 * get the instance through addTo and then set the listener.
 */
package com.dalteria.viviscilla.utils.RecyclerViewUtils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;

/** Aggiunge il click sulle righe di una RecyclerView. */
public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /**
     * One listener is shared by all rows. A click while no item listener is set is ignored.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the data changed
                // before layout caught up, and that value is passed on as is.
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this instance again, so repeated addTo calls do not register a
        // second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Setting the listener on attach covers rows created later and rows being reused.
                // It replaces any click listener already set on the row's root view.
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Returns the instance already tagged on this RecyclerView, or creates and tags a new one.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
