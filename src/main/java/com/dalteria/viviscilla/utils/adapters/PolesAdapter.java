/*
 * Shows a list of poles in a RecyclerView as a table whose first row is a bold column header.
 * Position 0 is drawn as that header instead of from its Pole. Each later position shows its row
 * number, the pole's code less a fixed offset, and the pole's name. Rows are recycled, so every
 * bind sets the background and typeface for whichever kind of row it draws.
 */
package com.dalteria.viviscilla.utils.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.dao.Pole;

import java.util.List;

public class PolesAdapter extends RecyclerView.Adapter<PolesAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder  {
        // The inner views of each item of the list
        public LinearLayout container;
        public TextView count;
        public TextView code;
        public TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            count = itemView.findViewById(R.id.count);
            code = itemView.findViewById(R.id.code);
            name = itemView.findViewById(R.id.name);
        }
    }

    /**
     * The caller's list is kept as is; its index 0 is the slot taken by the header row.
     */
    private List<Pole> poles;
    private Context context;

    public PolesAdapter(Context context, List<Pole> poles) {
        this.poles = poles;
        this.context = context;
    }

    @Override
    public PolesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View itemView = inflater.inflate(R.layout.pole_row, parent,false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(PolesAdapter.ViewHolder holder, int position) {
        if(position == 0) {
            // The header gets a plain transparent background with no press feedback, so only data
            // rows look tappable.
            holder.container.setBackgroundColor(Color.TRANSPARENT);
            holder.count.setText("#");
            holder.code.setText(this.context.getString(R.string.code));
            holder.name.setText(this.context.getString(R.string.name));

            // Bold
            holder.count.setTypeface(null, Typeface.BOLD);
            holder.code.setTypeface(null, Typeface.BOLD);
            holder.name.setTypeface(null, Typeface.BOLD);

        } else {
            //clickable item
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's selectable-background attribute to a resource id; passing true
            // follows attribute references down to the final resource.
            this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            holder.container.setBackgroundResource(typedValue.resourceId);

            Pole pole = poles.get(position);
            // The row label is the list position itself, so the first data row reads 1.
            holder.count.setText(String.valueOf(position)); // count
            holder.code.setText(String.valueOf(pole.getCode() - 4000000));
            holder.name.setText(pole.getName());

            // Resets the typeface because this holder may have drawn the bold header before it was
            // recycled.
            holder.count.setTypeface(null, Typeface.NORMAL);
            holder.code.setTypeface(null, Typeface.NORMAL);
            holder.name.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes index 0, which is drawn as the header, so a list holding one Pole
        // shows only the header.
        return this.poles.size();
    }

}
