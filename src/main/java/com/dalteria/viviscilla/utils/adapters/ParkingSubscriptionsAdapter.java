/*
 * Binds a list of parking subscriptions to RecyclerView rows, with one subscription per row. Each
 * row gets a header tinted with the subscription's colour, the subscription's name, and its cost
 * with two decimals and a euro sign. Active subscriptions show the time left until their end,
 * measured against a clock reading taken when the adapter was built. Other subscriptions show
 * their start and end dates. The adapter keeps the caller's list itself, so clear() empties that
 * same list and tells the view which rows were removed.
 */
package com.dalteria.viviscilla.utils.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.dao.ParkingSubscription;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ParkingSubscriptionsAdapter extends RecyclerView.Adapter<ParkingSubscriptionsAdapter.ViewHolder> {

    /**
     * Looks up the row's child views once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout header;
        public TextView title;
        public TextView price;
        public TextView validity;
        public TextView validityText;

        public ViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header_content);
            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.price);
            validity = itemView.findViewById(R.id.validity);
            validityText = itemView.findViewById(R.id.validity_text);
        }
    }

    private List<ParkingSubscription> subscriptions;
    /**
     * The pattern always gives two decimals and at least one integer digit, e.g. 5 becomes "5.00"
     * and 0.5 becomes "0.50"; the decimal separator follows the default locale.
     */
    private NumberFormat numberFormat = new DecimalFormat("#0.00");
    private Context context;
    /**
     * Set only in the constructor, so every countdown is measured from adapter creation and does
     * not advance until a new adapter is built.
     */
    private long currentTimestamp;

    public ParkingSubscriptionsAdapter(Context context, List<ParkingSubscription> subscriptions) {
        this.context = context;
        this.subscriptions = subscriptions;
        currentTimestamp = System.currentTimeMillis();
    }

    @Override
    public ParkingSubscriptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passes false because RecyclerView attaches the row itself; the parent is given only so
        // the row's layout params resolve.
        View itemView = inflater.inflate(R.layout.subscription_item, parent,false);

        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ParkingSubscriptionsAdapter.ViewHolder viewHolder, int position) {
        ParkingSubscription subscription = subscriptions.get(position);
        // mutate() gives this row its own drawable state, so setting the colour does not tint
        // other views that load the same resource.
        GradientDrawable shape = (GradientDrawable) ContextCompat.getDrawable(this.context, R.drawable.background_header_subscription).mutate();
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        shape.setColor(Color.parseColor(subscription.getColor()));
        viewHolder.header.setBackgroundDrawable(shape);

        viewHolder.title.setText(subscription.getName());
        viewHolder.price.setText(this.numberFormat.format(subscription.getCost()) + " €");

        // The status is lowercased before the comparison, so it matches only if the resource
        // string is itself lowercase.
        if(subscription.getStatus().toLowerCase().equals(context.getString(R.string.subscription_active))) {
            viewHolder.validityText.setText(context.getString(R.string.remaining));

            // Time left until the subscription ends, shown in the largest fitting unit
            long millisInFuture = TimeUnit.SECONDS.toMillis(subscription.getEnd_at())- currentTimestamp;
            String hms = "";

            // The branches pick the largest whole unit: with 25 hours left, toDays gives 1, which
            // yields " 1 day", since the plural needs more than one day.
            if(TimeUnit.MILLISECONDS.toDays(millisInFuture) > 0) {
                String measureUnit = (TimeUnit.MILLISECONDS.toDays(millisInFuture) > 1) ? context.getString(R.string.days) : context.getString(R.string.day);

                hms =
                        String.format(Locale.getDefault(), " %01d " + measureUnit,
                                TimeUnit.MILLISECONDS.toDays(millisInFuture));
            }
            else if(TimeUnit.MILLISECONDS.toHours(millisInFuture) > 0) {
                String measureUnit = (TimeUnit.MILLISECONDS.toHours(millisInFuture) > 1) ? context.getString(R.string.hours) : context.getString(R.string.hour);

                hms =
                        String.format(Locale.getDefault(), " %02d " + measureUnit + " e %02d " + context.getString(R.string.mins),
                                TimeUnit.MILLISECONDS.toHours(millisInFuture),
                                TimeUnit.MILLISECONDS.toMinutes(millisInFuture) % TimeUnit.HOURS.toMinutes(1));
            }
            else if((TimeUnit.MILLISECONDS.toMinutes(millisInFuture)) > 1) {
                hms =
                        String.format(Locale.getDefault(), " %02d " + context.getString(R.string.mins),
                                TimeUnit.MILLISECONDS.toMinutes(millisInFuture));
            }
            else {
                hms =
                        String.format(Locale.getDefault(), " %02d " + context.getString(R.string.mins) + " e %02d " + context.getString(R.string.secs),
                                TimeUnit.MILLISECONDS.toMinutes(millisInFuture),
                                TimeUnit.MILLISECONDS.toSeconds(millisInFuture) % TimeUnit.MINUTES.toSeconds(1));
            }

            viewHolder.validity.setText(hms);
        }
        else {
            viewHolder.validityText.setText(context.getString(R.string.validity));
            viewHolder.validity.setText(String.valueOf(subscription.getValidity()));

            // Start and end are epoch seconds; getDate converts them to milliseconds before
            // formatting.
            viewHolder.validity.setText(context.getString(R.string.subscription_from).toLowerCase() + " " + getDate(subscription.getStart_at()) + " " + context.getString(R.string.subscription_to).toLowerCase() + " " + getDate(subscription.getEnd_at()));
        }
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public void clear() {
        int size = this.subscriptions.size();
        this.subscriptions.clear();
        // The size is read before clearing, because after clear() it is 0 and the notified range
        // would be empty.
        notifyItemRangeRemoved(0, size);
    }

    // Formats a timestamp in seconds as dd/MM/yyyy
    private String getDate(long timestamp) {
        Date date = null;
        try {
            date = new Date(TimeUnit.SECONDS.toMillis((long) timestamp));
        }
        catch(Exception e){

        }
        // A new formatter is built on each call and uses the device's default time zone, so the
        // same timestamp can show a different day in another zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return date != null ?  formatter.format(date) : null;
    }
}
