/*
 * Binds a list of News to rows showing the title and a formatted date. Read and new marks come
 * from SharedPreference as id lists. The marks are loaded at construction and again by refresh,
 * which then rebinds every row. Changes stored between those calls do not show.
 */
package com.dalteria.viviscilla.utils.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.utils.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Le notizie di una categoria: le non lette in grassetto, le arrivate con una push segnate come nuove. */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyViewHolder> {

    private final List<News> data;
    /**
     * Either list may be null, and onBindViewHolder then treats no id as marked.
     */
    private List<Long> read;
    private List<Long> fresh;

    public NewsAdapter(List<News> data) {
        this.data = data;
        loadMarks();
    }

    private void loadMarks() {
        read = SharedPreference.getNewsRead();
        fresh = SharedPreference.getNewsNew();
    }

    /** Rilegge i segni di lettura (al ritorno dal dettaglio). */
    public void refresh() {
        loadMarks();
        // Rebinds all rows, since the marks of any row may have changed.
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        News current = data.get(position);
        holder.title.setText(current.getTitle());
        // The date is in seconds and is multiplied by 1000 for Date's milliseconds, so 86400
        // formats as 02/01/1970 in a UTC zone. A null date shows empty text. Device locale and
        // time zone apply.
        holder.date.setText(current.getDate() != null
                ? new SimpleDateFormat("dd/MM/yyyy").format(new Date(current.getDate() * 1000L)) : "");
        // contains compares with Long.equals, so ids match by value.
        boolean isRead = read != null && read.contains(current.getId());
        // Both branches set a style, so a reused row that was bold for unread news is reset once
        // the news is read.
        holder.title.setTypeface(null, isRead ? Typeface.NORMAL : Typeface.BOLD);
        boolean isNew = fresh != null && fresh.contains(current.getId());
        // GONE removes the badge from the layout instead of leaving a gap.
        holder.badge.setVisibility(isNew ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView date;
        TextView badge;

        MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            badge = itemView.findViewById(R.id.badge);
        }
    }
}
