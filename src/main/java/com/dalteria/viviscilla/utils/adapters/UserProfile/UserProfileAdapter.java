package com.dalteria.viviscilla.utils.adapters.UserProfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;

import java.util.List;

/**
 * Shows UserProfileItem key/value pairs as rows of the user_profile_row layout, one row per list
 * entry in order. The list is kept by reference, so after the caller changes it the adapter must
 * be notified. The inflater is created once from the given context and reused for each row.
 */
public class UserProfileAdapter extends RecyclerView.Adapter<UserProfileAdapter.MyViewHolder> {

    private final List<UserProfileItem> data;
    private final LayoutInflater inflater;

    public UserProfileAdapter(Context context, List<UserProfileItem> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the RecyclerView attaches the row itself, while parent still
        // supplies its layout params.
        return new MyViewHolder(inflater.inflate(R.layout.user_profile_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        UserProfileItem current = data.get(position);
        holder.key.setText(current.getKey());
        holder.value.setText(current.getValue());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView key;
        TextView value;

        MyViewHolder(View itemView) {
            super(itemView);
            key = itemView.findViewById(R.id.key);
            value = itemView.findViewById(R.id.value);
        }
    }
}
