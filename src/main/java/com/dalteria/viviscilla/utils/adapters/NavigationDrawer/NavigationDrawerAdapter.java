/*
 * Turns a list of NavDrawerItem entries into drawer rows for a RecyclerView, inflating one
 * nav_drawer_row per entry. The constructor marks the starting entry as selected unless
 * nearbyIntent is true. Later, setItemSelected clears every flag, marks one new entry and rebinds
 * all rows, while retrieveSelectedItemPosition reads the selection back. Binding collapses three
 * menu entries matched by label, shows a news badge counter from SharedPreference, and colours the
 * selected title. The list is stored by reference, so selection flags set here are seen by the
 * caller that passed it.
 */
package com.dalteria.viviscilla.utils.adapters.NavigationDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.utils.SharedPreference;

import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {
    List<NavDrawerItem> data;
    private LayoutInflater inflater;
    private Context context;

    /**
     * When data is non-null and nearbyIntent is false, selectedPosition must be a valid index or
     * the get call throws IndexOutOfBoundsException.
     */
    public NavigationDrawerAdapter(Context context, List<NavDrawerItem> data, int selectedPosition, boolean nearbyIntent) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        if (data != null && !nearbyIntent) {
            this.data.get(selectedPosition).setSelected(true);
        }
    }

    /**
     * Removes from the shared list and notifies only this position, so every later item shifts
     * down one index.
     */
    public void delete(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder myholder, int position) {
        final NavDrawerItem current = data.get(position);
        
        
        // Hidden entries are matched by their localized label text. Both branches set visibility
        // and size because holders are recycled: a row collapsed to 0x0 must be restored when
        // reused for a visible entry.
        if ((current.getLabel()).equals(context.getString(R.string.search_lines_menu)) ||
                (current.getLabel()).equals(context.getString(R.string.ticket_menu)) ||
                (current.getLabel()).equals(context.getString(R.string.wifi_menu))){
            //nascondo questi menu
            myholder.itemView.setVisibility(View.GONE);
            myholder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }else{
            //mostro il menu
            myholder.itemView.setVisibility(View.VISIBLE);
            myholder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        
        // The badge appears only for the news entry and only for a positive counter, and is hidden
        // explicitly otherwise so a recycled holder drops an old count.
        if ((current.getLabel()).equals(context.getString(R.string.news_menu)) && SharedPreference.getNewsCounter() > 0) {
            //aggiungo il numero di news nuove
            myholder.badge.setVisibility(View.VISIBLE);
            myholder.badge.setText(String.valueOf(SharedPreference.getNewsCounter()));
        } else {
            myholder.badge.setVisibility(View.GONE);
        }
        
        if (current.getLast()) {
            //mostro il separatore solo per l'ultimo menu
            myholder.separator.setVisibility(View.VISIBLE);
        } else {
            myholder.separator.setVisibility(View.GONE);
        }
        myholder.title.setText(current.getLabel());
        // Selected titles use accent colour, except the blue stop entry which uses blue; all
        // others are black.
        if (current.getSelected()) {
            //evidenzio il menu corrente
            if ((current.getLabel()).equals(context.getString(R.string.blue_stop_menu))) {
                myholder.title.setTextColor(ContextCompat.getColor(context, R.color.blue));
            }else {
                myholder.title.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            }
        }else{
            myholder.title.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        myholder.icon.setImageDrawable(current.getIcon());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Clearing all flags first keeps a single selected entry; a full rebind is used since both the
     * old and new rows change colour.
     */
    public void setItemSelected(int position) {
        resetCurrentSelected();
        data.get(position).setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView, so callers must trigger a rebind themselves.
     */
    public void resetCurrentSelected() {
        for (NavDrawerItem e : data) {
            e.setSelected(false);
        }
    }

    /**
     * Scans every entry and keeps the index of the last selected one; with flags [false, true,
     * false] it returns 1, and with none selected it returns 0, the same as the first entry.
     */
    public int retrieveSelectedItemPosition() {
        int position = 0;
        for (NavDrawerItem e : data) {
            if (e.getSelected()) {
                position = data.indexOf(e);
            }
        }
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView title;
        ImageView icon;
        TextView badge;
        View separator;
        public MyViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
            badge = itemView.findViewById(R.id.badge);
            separator = itemView.findViewById(R.id.separator);
        }
    }
}
