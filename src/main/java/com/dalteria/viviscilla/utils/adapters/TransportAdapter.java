/*
 * Fills one RecyclerView row per Transport with its line, start and end terminals and a time
 * label. The label is coloured, and a bus icon shown, when the arrival is near.
 */
package com.dalteria.viviscilla.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.model.Transport;

import java.util.Date;
import java.util.List;

public class TransportAdapter extends RecyclerView.Adapter<TransportAdapter.ViewHolder> {
    private List<Transport> transports;
    Date time = new Date();


    public TransportAdapter(List<Transport> transports) {
        this.transports = transports;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transport_item,parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(
            final ViewHolder holder, int position) {
        Transport transport = this.transports.get(position);
        holder.line.setText(transport.getLine());
        holder.terminus.setText(transport.getStartTerminal()+" - "+transport.getTerminal());
        // una riga riciclata non tiene colore e autobus della corsa di prima
        holder.timeLeft.setTextColor(ContextCompat.getColor(ScillaApplication.getAppContext(), R.color.dark_grey));
        holder.bus.setVisibility(View.INVISIBLE);
        // Left time is in minutes: under 60 it is shown as a count, yellow at 5 or less and
        // replaced by the arriving text at 1 or less; for example, 3 gives yellow "3 " plus the
        // minutes string. A null or 60-plus value falls back to the arrival time string, or to the
        // greater-than-hour text if that is null too.
        if(transport.getLeftTime() != null && transport.getLeftTime()<60) {
            if(transport.getLeftTime()<=5)
                holder.timeLeft.setTextColor(ContextCompat.getColor(ScillaApplication.getAppContext(), R.color.yellow));
            else
                holder.timeLeft.setTextColor(ContextCompat.getColor(ScillaApplication.getAppContext(), R.color.dark_grey));
            if ( transport.getLeftTime() <=1)
                holder.timeLeft.setText(ScillaApplication.getAppContext().getString(R.string.arriving));
            else
                holder.timeLeft.setText(transport.getLeftTime()+" "+ScillaApplication.getAppContext().getString(R.string.minutes));

            // The bus icon needs both coordinates nonzero; a position with either one exactly 0
            // counts as unknown.
            if(transport.getLatitude() != 0 && transport.getLongitude() != 0)
                holder.bus.setVisibility(View.VISIBLE);
            else
                holder.bus.setVisibility(View.INVISIBLE);

        }
        else if(transport.getArrivalDateTime() != null)
            holder.timeLeft.setText(transport.getArrivalDateTime());
        else
            holder.timeLeft.setText(ScillaApplication.getAppContext().getString(R.string.greater_than_hour));
    }

    @Override
    public int getItemCount() {
        return transports.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView line;
        public TextView timeLeft;
        public TextView terminus;
        public ImageView bus;

        public ViewHolder(View itemView) {
            super(itemView);
            line = itemView.findViewById(R.id.line);
            terminus = itemView.findViewById(R.id.terminus);
            // A TextView runs a marquee only while selected, so this lets long terminal names
            // scroll if the layout uses marquee ellipsizing.
            terminus.setSelected(true);
            timeLeft = itemView.findViewById(R.id.time_left);
            bus = itemView.findViewById(R.id.bus);
        }
    }

}
