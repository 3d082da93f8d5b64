/*
 * Binds each stored wallet to a ticket card in a RecyclerView, picking colours, texts and actions
 * by matching the wallet's status against the ticket_status string array. Cards in the first
 * status open a confirmation dialog that leads to validateTicket. That method calls the wallet
 * validate endpoint, stores the returned ticket and wallet through DatabaseManager and restarts
 * MainActivity on the tickets view. Active cards with a QR code run a per-row CountDownTimer to
 * the expiry time and a timed red flash posted on flashHandler. Both are kept on the ViewHolder so
 * onBindViewHolder and onViewRecycled can stop them before a row is reused.
 */
package com.dalteria.viviscilla.utils.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.ValidateTicketResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.TicketDetailActivity;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.model.ScheduleNotification;
import com.dalteria.viviscilla.model.WalletWithScheduleNotification;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {
    /**
     * The caller's list is held by reference and indexed directly by position, so getItemCount and
     * onBindViewHolder both read its current contents.
     */
    private List<Wallet> wallets;
    Context context;
    /**
     * Progress dialog shown by validateTicket; each call overwrites the field, and every branch of
     * the callback dismisses it.
     */
    ProgressDialog progress;
    /**
     * A single Animation instance, loaded once in the constructor, is started on the circle of
     * every row.
     */
    Animation animation;
    private DatabaseManager databaseManager;
    // non la coda della vista: una riga riciclata, staccata dalla finestra, non vi toglierebbe il runnable
    private final Handler flashHandler = new Handler(Looper.getMainLooper());


    public TicketsAdapter(Context context,List<Wallet> wallets) {
        this.context = context;
        this.wallets = wallets;
        this.animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_fade_out);
        this.databaseManager = DatabaseManager.getInstance(this.context);
    }


    @Override
    public TicketsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_item,parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(
            final ViewHolder holder, int position) {
        final Wallet wallet = this.wallets.get(position);
        // Rows are reused, so the countdown and the pending flash reset left by a previous binding
        // are stopped first; otherwise the old timer would keep writing into validity and could
        // run onFinish for a different wallet.
        if(holder.timer != null)
            holder.timer.cancel();
        flashHandler.removeCallbacks(holder.flashEnd);
        holder.name.setText(wallet.getTicket().getName());
        holder.price.setText(wallet.getTicket().getPrice());
        // Statuses are matched by index: 0 offers validation, 1 is the active state, 2 and 3 are
        // greyed out, and any other value falls through to the last grey branch with the
        // is_expired label.
        String[] ticketStatus = context.getResources().getStringArray(R.array.ticket_status);

        // Only the wallet status is lowercased, so each ticket_status entry must already be
        // lowercase to match.
        if(wallet.getStatus().toLowerCase().equals(ticketStatus[0])){
            // A typology equal to the ticket string gets the red header; any other typology is
            // coloured by its validity period.
            if(wallet.getTicket().getTypology().toLowerCase().equals(context.getString(R.string.ticket).toLowerCase())){
                holder.header.setBackgroundResource(R.drawable.top_red);
            }
            else {
                // The period is lowercased but the weekly and school strings are not, so those
                // resources must be lowercase for contains to match; a period matching neither
                // gets orange.
                if (wallet.getTicket().getValidity_period().toLowerCase().contains(context.getString(R.string.weekly)))
                    holder.header.setBackgroundResource(R.drawable.top_blue);
                else if (wallet.getTicket().getValidity_period().toLowerCase().contains(context.getString(R.string.school)))
                    holder.header.setBackgroundResource(R.drawable.top_dark_blue);
                else
                    holder.header.setBackgroundResource(R.drawable.top_orange);
            }
            // Unvalidated cards show the ticket's duration; only active cards with a QR code
            // replace it with the countdown.
            holder.validity.setText(wallet.getTicket().getDuration());
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(context.getString(R.string.validate));
            holder.status.setTextColor(ContextCompat.getColor(context,R.color.info_map_title));
            holder.status.setBackgroundResource(R.drawable.background_green_border);
            holder.qrCode.setVisibility(View.GONE);
            // The listener captures this row's wallet, and a later bind replaces it, so the dialog
            // always acts on the wallet currently shown.
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(context.getString(R.string.validate_message),wallet);
                }
            });
        }
        else if(wallet.getStatus().toLowerCase().equals(ticketStatus[1])){
            // Active wallet: without a QR code the card offers revalidation through the detail
            // screen; with one it shows the live countdown and the QR area.
            holder.header.setBackgroundResource(R.drawable.top_green);
            if(wallet.getQr_code() == null || wallet.getQr_code().isEmpty()){
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(context.getString(R.string.revalidate));
                holder.status.setTextColor(ContextCompat.getColor(context,R.color.info_map_title));
                holder.status.setBackgroundResource(R.drawable.background_green_border);
                holder.status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, TicketDetailActivity.class);
                        Bundle extras = new Bundle();
                        // TicketDetailActivity must read the wallet back under this same extras
                        // key.
                        extras.putSerializable("com.posytron.atam.wallet", wallet);
                        intent.putExtras(extras);
                        context.startActivity(intent);
                    }
                });
                holder.validity.setText(wallet.getTicket().getDuration());
            }
            else {
                // expired_at and validated_at are in seconds since the epoch, as the toMillis
                // conversion here and the division of the current time by 1000 below show.
                long expired_at = wallet.getExpired_at();
                long millis = TimeUnit.SECONDS.toMillis(expired_at);
                long currentTime = new Date().getTime();
                holder.status.setVisibility(View.GONE);
                long now = new Date().getTime() / 1000;
                long seconds = now - wallet.getValidated_at();
                int ticketRedFlash = wallet.pickTicket().getEarly_validation_flash_duration();
                // Show the red border for the rest of the flash period after validation
                if (seconds < wallet.pickTicket().getEarly_validation_flash_duration() && seconds > 0) {
                    // Example: with a flash duration of 30 and validation 12 seconds ago, the
                    // circle turns red now and flashEnd is posted for (30 - 12) * 1000 = 18000 ms,
                    // then restores the normal border; at 0 seconds or 30 and beyond, the normal
                    // border is set straight away.
                    holder.circle.setImageResource(R.drawable.background_red_accent_border);
                    // The runnable is stored on the holder so the next bind can remove it from
                    // flashHandler before it repaints a reused row.
                    holder.flashEnd = new Runnable() {
                        @Override
                        public void run() {
                            holder.circle.setImageResource(R.drawable.background_accent_border);
                        }
                    };
                    flashHandler.postDelayed(holder.flashEnd, (ticketRedFlash - seconds) * 1000);

                }
                else
                    holder.circle.setImageResource(R.drawable.background_accent_border);
                // The status view is hidden here, but a recycled row may still carry the validate
                // or revalidate listener from an earlier binding.
                holder.status.setOnClickListener(null);
                // Counts down the gap between expiry and now, ticking once a second; each tick
                // shows only the largest unit, switching to minutes and seconds in the last two
                // minutes.
                holder.timer = new CountDownTimer(millis - currentTime, 1000) {

                    public void onTick(long millisUntilFinished) {
                        String time = "";
                        String unit;
                        // Example: 2 days and 3 hours left gives toDays 2, so the text is " 02 "
                        // plus the plural days string; exactly 1 whole day uses the singular.
                        if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) > 0) {
                            if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) > 1)
                                unit = context.getString(R.string.days);
                            else
                                unit = context.getString(R.string.day);
                            time = String.format(Locale.getDefault(), " %02d "+unit, TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
                        }
                        else if (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) > 0) {
                            if (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) > 1)
                                unit = context.getString(R.string.hours);
                            else
                                unit = context.getString(R.string.hour);
                            // Example: 3,700,000 ms is 1 hour and 61 total minutes, so the minute
                            // part is 61 % 60 = 1 and the hour string is singular.
                            time = String.format(Locale.getDefault(),
                                    " %02d "+unit+" e %02d "+context.getString(R.string.mins),
                                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60);
                        }
                        else {
                            // With more than one whole minute left only minutes are shown; at
                            // 90,000 ms toMinutes is 1, so the text switches to minutes and
                            // seconds, 01 and 30.
                            if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) > 1) {
                                time = String.format(Locale.getDefault(),
                                        " %02d "+context.getString(R.string.mins),
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                            }
                            else {
                                time = String.format(Locale.getDefault(),
                                        " %02d "+context.getString(R.string.mins)+" e %02d "+context.getString(R.string.secs),
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                            }
                        }
                        holder.validity.setText(time);

                    }

                    public void onFinish() {
                        // On expiry the wallet is stored locally with the expired string as its
                        // status. MainActivity is then restarted with CLEAR_TOP and the tickets
                        // extra.
                        wallet.setStatus(context.getString(R.string.expired));
                        databaseManager.insertOrUpdateWallet(wallet);

                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("com.posytron.atam.to.tickets", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    }
                };
                // This new timer replaces the one cancelled at the top of the method; the circle
                // pulse is also started for the active card.
                holder.timer.start();
                startAnimation(animation, holder.circle);
                holder.qrCode.setVisibility(View.VISIBLE);
            }
        }
        else if(wallet.getStatus().toLowerCase().equals(ticketStatus[2])){
            // The third status hides the status view but keeps its space with INVISIBLE, and it
            // sets no label text.
            holder.header.setBackgroundResource(R.drawable.top_grey);
            holder.status.setVisibility(View.INVISIBLE);
            holder.status.setBackgroundResource(R.drawable.background_grey_border);
            holder.status.setTextColor(ContextCompat.getColor(context,R.color.dark_grey));
            holder.status.setOnClickListener(null);
            holder.validity.setText(wallet.getTicket().getDuration());
            holder.qrCode.setVisibility(View.GONE);
        }
        else if(wallet.getStatus().toLowerCase().equals(ticketStatus[3])) {
            holder.header.setBackgroundResource(R.drawable.top_grey);
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setBackgroundResource(R.drawable.background_grey_border);
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
            // The fourth status is labelled as suspended; unmatched statuses reach the final
            // branch and are labelled as expired.
            holder.status.setText(this.context.getString(R.string.is_suspended));
            holder.status.setOnClickListener(null);
            holder.validity.setText(wallet.getTicket().getDuration());
            holder.qrCode.setVisibility(View.GONE);
        }
        else{
            holder.header.setBackgroundResource(R.drawable.top_grey);
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setBackgroundResource(R.drawable.background_grey_border);
            holder.status.setTextColor(ContextCompat.getColor(context,R.color.dark_grey));
            holder.status.setText(this.context.getString(R.string.is_expired));
            holder.status.setOnClickListener(null);
            holder.validity.setText(wallet.getTicket().getDuration());
            holder.qrCode.setVisibility(View.GONE);
        }
    }


    /**
     * Shows a cancelable progress dialog, then enqueues the validate call for this wallet's id;
     * Retrofit on Android delivers the callback on the main thread, which the dialogs, toasts and
     * activity start in it rely on.
     */
    private void validateTicket(final Wallet wallet){
        progress = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.loading), true, true);
        // The path is relative, so it resolves against the base URL of the service that
        // ServiceGenerator builds.
        String url = String.format("api/v2/wallet/%s/validate",wallet.getId());
        ApiService service = ServiceGenerator.createService(ApiService.class);
        Call<ValidateTicketResponse> call = service.validateTicket(url);
        call.enqueue(new Callback<ValidateTicketResponse>() {
            @Override
            public void onResponse(Call<ValidateTicketResponse> call, Response<ValidateTicketResponse> response) {
                if (response.isSuccessful()) {
                    // A successful HTTP response can still carry data, an error message in the
                    // body, or neither; each case closes the progress dialog.
                    if (response.body().getData() != null) {
                        AnalyticsUtils.logAnalyticsEvent(context, "ticket", "myTiketsValidationSuccess","myTiketsValidationSuccess/"+wallet.pickTicket().getId()+"/success");
                        WalletWithScheduleNotification walletWithScheduleNotification = response.body().getData();
                        ArrayList<ScheduleNotification> scheduleNotification = walletWithScheduleNotification.getSchedule_notification();
                        // Returned schedule notifications are handed to LocalNotification, then
                        // cleared on the response object.
                        if(scheduleNotification != null) {
                            LocalNotification.scheduledNotification(context, scheduleNotification);
                            walletWithScheduleNotification.setSchedule_notification(null);
                        }
                        // The response is copied field by field into a plain Wallet for storage;
                        // revalidated_at is taken from the returned validated_at.
                        Wallet item = new Wallet();
                        item.setId(walletWithScheduleNotification.getId());
                        item.setUser_id(walletWithScheduleNotification.getUser_id());
                        item.setStatus(walletWithScheduleNotification.getStatus());
                        item.setOrder_id(walletWithScheduleNotification.getOrder_id());
                        item.setQr_code(walletWithScheduleNotification.getQr_code());
                        item.setValidator_udid(walletWithScheduleNotification.getValidator_udid());
                        item.setPurchased_at(walletWithScheduleNotification.getPurchased_at());
                        item.setValidated_at(walletWithScheduleNotification.getValidated_at());
                        item.setExpired_at(walletWithScheduleNotification.getExpired_at());
                        item.setSuspended_at(walletWithScheduleNotification.getSuspended_at());
                        item.setTicketId(walletWithScheduleNotification.pickTicket().getId());
                        item.setTicket(walletWithScheduleNotification.pickTicket());
                        item.setRevalidated_at(walletWithScheduleNotification.getValidated_at());
                        // The ticket is stored before the wallet that refers to it by ticket id.
                        databaseManager.insertOrUpdateTicket(item.pickTicket());
                        databaseManager.insertOrUpdateWallet(item);
                        progress.dismiss();
                        // Same navigation as the countdown's onFinish: back to MainActivity on the
                        // tickets view with CLEAR_TOP.
                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("com.posytron.atam.to.tickets", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    }
                    else if (response.body().getError() != null) {
                        progress.dismiss();
                        AnalyticsUtils.logAnalyticsEvent(context, "ticket", "myTiketsValidationError","myTiketsValidationError/"+wallet.pickTicket().getId()+"/error");
                        showError(response.body().getError());
                    }
                    else {
                        progress.dismiss();
                        Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (response.errorBody() != null) {
                    // HTTP error with a body: the parsed message goes to ApiErrorUtils.showDialog
                    // for status 412 and to this adapter's plain error dialog for any other code.
                    AnalyticsUtils.logAnalyticsEvent(context, "ticket", "myTiketsValidationError","myTiketsValidationError/"+wallet.pickTicket().getId()+"/error");
                    progress.dismiss();
                    ErrorResponse error = ApiErrorUtils.parseError(response);
                    if (response.code() == 412)
                        ApiErrorUtils.showDialog(context, error.getError());
                    else
                        showError(error.getError());
                }else {
                    progress.dismiss();
                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();

                }
            }
            @Override
            public void onFailure(Call<ValidateTicketResponse> call, Throwable t) {
                // Network or conversion failures only log the throwable and show the generic error
                // toast.
                progress.dismiss();
                Log.d("onFailure",t.toString());
                Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return wallets.size();
    }

    /**
     * Loops the pulse by starting the animation again in onAnimationEnd. The one Animation object
     * is shared by all rows, and each call replaces its listener, so the restart targets the view
     * passed most recently.
     */
    private void startAnimation(Animation animation, final ImageView viewToAnimate){
        viewToAnimate.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewToAnimate.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Confirmation before validation; the OK button first checks connectivity, and when offline it
     * shows a toast and does not call validateTicket.
     */
    private void showDialog(String message, final Wallet wallet){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Connectivity.isOnline(context)) {
                    dialog.dismiss();
                    AnalyticsUtils.logAnalyticsEvent(context, "ticket", "myTiketsValidation","myTiketsValidation/"+wallet.pickTicket().getId());
                    validateTicket(wallet);
                }else
                    Toast.makeText(context, context.getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(context.getString(R.string.ko), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dialog with a single OK button, used for error messages from the validate call.
     */
    private void showError(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * timer and flashEnd are null until a binding for an active card with a QR code sets them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public RelativeLayout header;
        public TextView name;
        public TextView status;
        public TextView price;
        public TextView validity;
        public RelativeLayout qrCode;
        public ImageView circle;
        public CountDownTimer timer;
        public Runnable flashEnd;

        public ViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header_content);
            status = itemView.findViewById(R.id.status);
            name = itemView.findViewById(R.id.ticket_name);
            price = itemView.findViewById(R.id.ticket_price);
            validity = itemView.findViewById(R.id.validity);
            qrCode = itemView.findViewById(R.id.qr_code_content);
            circle = itemView.findViewById(R.id.circle);
        }
    }

    /**
     * Stops the countdown when a row is recycled so it cannot keep updating the row or run
     * onFinish for a wallet no longer shown; the pending flash reset is removed at the next bind
     * instead.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        if (holder.timer != null)
            holder.timer.cancel();
    }

    /**
     * Restarts the circle pulse whenever any row is attached, whatever its status.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        if(holder instanceof TicketsAdapter.ViewHolder)
            startAnimation(animation, holder.circle);
    }

}
