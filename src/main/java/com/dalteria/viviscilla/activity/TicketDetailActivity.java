/*
 * Shows one purchased ticket from the wallet and lets the user validate or revalidate it against
 * the server. The wallet arrives as a serialized intent extra, and its status string picks which
 * blocks, colors, QR image and tap action are shown. An active ticket gets a live countdown to
 * expiry and a pulsing ring, and resuming the screen revalidates automatically once the last check
 * is too old. Every successful server call or expiry saves the wallet locally and restarts this
 * same activity with the new wallet. That restart is how the screen refreshes.
 */
package com.dalteria.viviscilla.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.RevalidateTicketResponse;
import com.dalteria.viviscilla.DTO.ValidateTicketResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.model.RevalidateTicketModel;
import com.dalteria.viviscilla.model.ScheduleNotification;
import com.dalteria.viviscilla.model.Suspension;
import com.dalteria.viviscilla.model.UserProfile;
import com.dalteria.viviscilla.model.WalletWithScheduleNotification;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.adapters.UserProfile.UserProfileAdapter;
import com.dalteria.viviscilla.utils.adapters.UserProfile.UserProfileItem;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All timestamps read from the wallet are Unix seconds and are converted to milliseconds before
 * formatting or comparing with the clock.
 */
public class TicketDetailActivity extends AppCompatActivity {
    /**
     * Holds an empty placeholder until getDataFromExtras replaces it. The server callbacks also
     * update and save this same object when a revalidation fails.
     */
    Wallet wallet = new Wallet();
    /**
     * These formatters take no locale argument, so they use the device's default locale and time
     * zone.
     */
    SimpleDateFormat time = new SimpleDateFormat("HH:mm");
    SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Set by validateTicket, and by revalidateTicket only when it is asked to show loading. Each
     * callback dismisses it only on the paths that created it.
     */
    ProgressDialog progress;
    LinearLayout timeRemainingContent, validationContent, validityContent, expiredContent, lastValidationContent;
    ImageView qrCode, circle, circleGrey, circleGreen;
    RelativeLayout headerContent;
    TextView name, price, timeRemaining, description;
    TextView validate_date, validation_date, expired_date, last_validation_date, qrCodeTxt;
    private DatabaseManager databaseManager;
    RecyclerView recycler;
    /**
     * Stays null unless the ticket is active with a QR code. onDestroy cancels it when set, so it
     * never fires after the screen is gone.
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseManager = DatabaseManager.getInstance(this);
        setContentView(R.layout.activity_ticket_detail);

        // Must run before any wallet read below, or the screen would render the empty placeholder
        // wallet.
        getDataFromExtras();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        TextView toolbarTitle = findViewById(R.id.main_title);
        toolbarTitle.setText(getString(R.string.title_activity_ticket_detail));

        headerContent = findViewById(R.id.header_content);
        validityContent = findViewById(R.id.validity_content);
        validationContent = findViewById(R.id.validation_content);
        lastValidationContent = findViewById(R.id.last_validation_content);
        expiredContent = findViewById(R.id.expiration_content);
        timeRemainingContent = findViewById(R.id.remaining_content);
        timeRemaining = findViewById(R.id.time_remaining);
        qrCodeTxt = findViewById(R.id.qrCode_text);
        qrCode = findViewById(R.id.qrCode);
        circle = findViewById(R.id.circle);
        circleGrey = findViewById(R.id.circle_grey);
        circleGreen = findViewById(R.id.circle_green);
        name = findViewById(R.id.ticket_name);
        price = findViewById(R.id.ticket_price);
        validate_date = findViewById(R.id.validity);
        validation_date = findViewById(R.id.validation);
        last_validation_date = findViewById(R.id.last_validation);
        expired_date = findViewById(R.id.expiration);
        description = findViewById(R.id.description);
        recycler = findViewById(R.id.user_profile_list);
        // Everything from here on uses the wallet's embedded ticket from pickTicket. The wallet
        // passed in is assumed to carry one.
        name.setText(wallet.pickTicket().getName());
        price.setText(wallet.pickTicket().getPrice());

        // Each date row shows the time and then the day, joined by the "of" string. A row is
        // filled only when its timestamp is non-null, so a missing one leaves the layout's default
        // text.
        if (wallet.getValidated_at() != null) {
            validation_date.setText(time.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getValidated_at())))
                    + getString(R.string.of) + date.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getValidated_at()))));
        }

        if (wallet.getExpired_at() != null) {
            validate_date.setText(getString(R.string.until_to) + time.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getExpired_at())))
                    + getString(R.string.of) + date.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getExpired_at()))));
            expired_date.setText(time.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getExpired_at())))
                    + getString(R.string.of) + date.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getExpired_at()))));
        }

        if (wallet.getRevalidated_at() != null) {
            last_validation_date.setText(time.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getRevalidated_at())))
                    + getString(R.string.of) + date.format(new Date(TimeUnit.SECONDS.toMillis(wallet.getRevalidated_at()))));
        }

        // A missing or empty QR code shows a placeholder image. generateQRBitMap can return null
        // if encoding fails, which leaves the view blank.
        if (wallet.getQr_code() != null && !wallet.getQr_code().isEmpty()) {
            qrCode.setImageBitmap(generateQRBitMap(wallet.getQr_code()));
        } else {
            qrCode.setImageResource(R.drawable.qr_placeholder);
        }

        description.setText(wallet.pickTicket().getDescription());

        // Status matching lowercases the wallet status and compares it with the entries of this
        // resource array by position. A status matching none of the four entries falls through to
        // the final grey branch.
        String[] status = getResources().getStringArray(R.array.ticket_status);

        if (wallet.getStatus().toLowerCase().equals(status[0])) {  // valido ma non attivato
            timeRemainingContent.setVisibility(View.INVISIBLE);
            circleGreen.setVisibility(View.VISIBLE);
            validationContent.setVisibility(View.GONE);
            lastValidationContent.setVisibility(View.GONE);
            validityContent.setVisibility(View.GONE);
            expiredContent.setVisibility(View.GONE);

            qrCodeTxt.setVisibility(View.VISIBLE);
            qrCodeTxt.setText(getString(R.string.validate));
            qrCodeTxt.setTextColor(ContextCompat.getColor(this, R.color.info_map_title));

            // Header color for a not-yet-activated ticket. A matching typology gives red.
            // Otherwise the lowercased validity period is searched for the weekly string (blue),
            // then the school string (dark blue), and anything else is orange.
            if (wallet.pickTicket().getTypology().toLowerCase().equals(getString(R.string.ticket).toLowerCase())) {
                headerContent.setBackgroundResource(R.drawable.top_red);
            } else if (wallet.pickTicket().getValidity_period().toLowerCase().contains(getString(R.string.weekly))) {
                headerContent.setBackgroundResource(R.drawable.top_blue);
            } else if (wallet.pickTicket().getValidity_period().toLowerCase().contains(getString(R.string.school))) {
                headerContent.setBackgroundResource(R.drawable.top_dark_blue);
            } else {
                headerContent.setBackgroundResource(R.drawable.top_orange);
            }

            circle.setVisibility(View.INVISIBLE);
            // Tapping the QR asks for confirmation first. The validate request is sent only from
            // that dialog's OK button and only when online.
            qrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog(getString(R.string.validate_message));
                }
            });
        } else if (wallet.getStatus().toLowerCase().equals(status[1])) {  // valido e attivato
            // An activated ticket counts as usable on this device only while it still holds a QR
            // code. The revalidation error paths clear the code, which lands the next render in
            // the else branch with its revalidate prompt.
            if (wallet.getQr_code() != null && !wallet.getQr_code().isEmpty()) {
                lastValidationContent.setVisibility(View.VISIBLE);

                // Seconds since validation, based on the device clock. For example, with a flash
                // duration of 30 and validation 12 seconds ago, the ring turns red and switches
                // back to the accent border after (30 − 12) × 1000 = 18000 ms.
                long elapsedSeconds = (new Date().getTime() / 1000)  - wallet.getValidated_at();
                int validationFlashDuration = wallet.pickTicket().getEarly_validation_flash_duration();

                // Both bounds are strict. A ticket validated in the same second (elapsed 0), or a
                // device clock behind the server, skips the red flash.
                if (elapsedSeconds < wallet.pickTicket().getEarly_validation_flash_duration() && elapsedSeconds > 0) {
                    circle.setImageResource(R.drawable.background_red_accent_border);
                    circle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            circle.setImageResource(R.drawable.background_accent_border);
                        }
                    }, (validationFlashDuration - elapsedSeconds)*1000);
                } else {
                    circle.setImageResource(R.drawable.background_accent_border);
                }

                timeRemainingContent.setVisibility(View.VISIBLE);

                qrCodeTxt.setVisibility(View.INVISIBLE);

                circle.setVisibility(View.VISIBLE);

                expiredContent.setVisibility(View.GONE);

                qrCode.setVisibility(View.VISIBLE);
                qrCode.setAlpha(1.0f);

                headerContent.setBackgroundResource(R.drawable.top_green);

                // Starts the countdown to expiry. When it ends, onFinish marks the wallet expired
                // and rebuilds the screen.
                startTimer(wallet);

                startAnimation(circle); // animate view here
            } else {
                lastValidationContent.setVisibility(View.GONE);
                timeRemainingContent.setVisibility(View.INVISIBLE);
                circleGreen.setVisibility(View.VISIBLE);
                validationContent.setVisibility(View.GONE);
                validityContent.setVisibility(View.GONE);
                expiredContent.setVisibility(View.GONE);

                qrCodeTxt.setVisibility(View.VISIBLE);
                qrCodeTxt.setText(getString(R.string.revalidate));
                qrCodeTxt.setTextColor(ContextCompat.getColor(this, R.color.info_map_title));

                headerContent.setBackgroundResource(R.drawable.top_green);

                circle.setVisibility(View.INVISIBLE);
                // The manual revalidation sends the wallet's stored suspension time. When that
                // time is non-null, the request carries it as a suspension body.
                qrCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", "click", "revalidate");
                        String url = String.format("api/v2/wallet/%s/revalidate", wallet.getId());
                        revalidateTicket(url, getString(R.string.manual_typology), wallet.getSuspended_at(), true);
                    }
                });
            }
        } else if (wallet.getStatus().toLowerCase().equals(status[2])) { // attivo da un altro device
            lastValidationContent.setVisibility(View.GONE);
            validityContent.setVisibility(View.VISIBLE);
            expiredContent.setVisibility(View.GONE);

            qrCodeTxt.setVisibility(View.VISIBLE);
            qrCodeTxt.setText(R.string.in_other_device);

            qrCode.setVisibility(View.VISIBLE);
            circleGrey.setVisibility(View.VISIBLE);

            headerContent.setBackgroundResource(R.drawable.top_grey);
        } else if (wallet.getStatus().toLowerCase().equals(status[3])) { // non attivabile oggi
            lastValidationContent.setVisibility(View.GONE);
            expiredContent.setVisibility(View.GONE);
            validityContent.setVisibility(View.VISIBLE);
            timeRemainingContent.setVisibility(View.INVISIBLE);

            qrCodeTxt.setVisibility(View.VISIBLE);
            qrCodeTxt.setText(R.string.not_usable_today);

            qrCodeTxt.setVisibility(View.VISIBLE);
            qrCode.setImageResource(R.drawable.qr_placeholder);
            qrCode.setVisibility(View.VISIBLE);

            circleGrey.setVisibility(View.VISIBLE);

            headerContent.setBackgroundResource(R.drawable.top_grey);
        } else {
            lastValidationContent.setVisibility(View.GONE);
            timeRemainingContent.setVisibility(View.INVISIBLE);
            qrCodeTxt.setVisibility(View.INVISIBLE);
            qrCode.setVisibility(View.VISIBLE);
            qrCode.setAlpha(1.0f);
            validityContent.setVisibility(View.GONE);
            circleGrey.setVisibility(View.VISIBLE);
            headerContent.setBackgroundResource(R.drawable.top_grey);
        }

        // Only season tickets list the holder's profile below the ticket. Other typologies leave
        // the recycler without an adapter.
        if(wallet.pickTicket().getTypology().toLowerCase().equals(getString(R.string.season_ticket).toLowerCase())){
            setupRecycler(SharedPreference.getUserProfile());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation and the back key both open MainActivity with the same boolean extra.
        // CLEAR_TOP removes activities stacked above an existing MainActivity instead of adding
        // another copy.
        if (id == android.R.id.home) {
            Intent intent = new Intent(TicketDetailActivity.this, MainActivity.class);
            intent.putExtra("com.posytron.atam.to.tickets", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves the placeholder wallet in place when there are no extras or the key is absent.
     */
    private void getDataFromExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.posytron.atam.wallet")) {
                wallet = (Wallet) extras.getSerializable("com.posytron.atam.wallet");
            }
        }
    }

    private void showError(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirmation before validation. OK checks connectivity at the moment of the tap: online
     * sends the validate request, offline only shows a toast. Cancel just closes the dialog.
     */
    private void showDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Connectivity.isOnline(TicketDetailActivity.this)) {
                    AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", "ticketDetailValidation", "ticketDetailValidation/" + wallet.pickTicket().getId());
                    String url = String.format("api/v2/wallet/%s/validate", wallet.getId());
                    validateTicket(url);
                } else {
                    Toast.makeText(TicketDetailActivity.this, getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.ko), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown after a revalidation fails, and it has only an OK button. If the device is online by
     * then, OK retries a manual revalidation with the stored suspension time. Otherwise it closes
     * the screen.
     */
    private void showErrorDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(text);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Connectivity.isOnline(TicketDetailActivity.this)) {
                    dialog.dismiss();
                    String url = String.format("api/v2/wallet/%s/revalidate", wallet.getId());
                    revalidateTicket(url, getString(R.string.manual_typology), wallet.getSuspended_at(), true);
                } else {
                    dialog.dismiss();
                    finish();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loops a one-shot animation by starting it again from its own end callback, so the ring keeps
     * pulsing with no repeat count set in code.
     */
    private void startAnimation(final ImageView image) {
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_fade_out);
        image.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                image.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The countdown length is the expiry time minus now, in milliseconds, ticking every second.
     * Each tick writes a coarse-to-fine label into timeRemaining.
     */
    private void startTimer(final Wallet wallet) {
        long endTime = TimeUnit.SECONDS.toMillis(wallet.getExpired_at());
        long startTime = new Date().getTime();
        timer = new CountDownTimer(endTime - startTime, 1000) {
            public void onTick(long millisUntilFinished) {
                String text;
                // Picks the largest non-zero unit. Example: 2.5 days left gives " 02" plus the
                // plural days string. With 1.2 days left, toDays is 1, so the singular day string
                // is used.
                if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) > 0) {
                    String unit;
                    if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) > 1) {
                        unit = getString(R.string.days);
                    } else {
                        unit = getString(R.string.day);
                    }
                    text = String.format(Locale.getDefault(), " %02d " + unit,
                            TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
                } else if (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) > 0) {
                    String unit;
                    if (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) > 1) {
                        unit = getString(R.string.hours);
                    } else {
                        unit = getString(R.string.hour);
                    }
                    // Hours branch, with the minutes remainder computed as total minutes minus
                    // whole hours in minutes. Example: 5,400,000 ms is 90 minutes, so 1 hour
                    // (singular unit) and 90 − 60 = 30, giving " 01 <hour> e 30 <mins>".
                    text = String.format(Locale.getDefault(), " %02d " + unit + " e %02d " + getString(R.string.mins),
                            TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
                } else {
                    // Seconds appear only in the last two minutes, because a minute count of 1 or
                    // 0 is not greater than 1. Example: 95,000 ms gives minutes 1 and seconds 95 −
                    // 60 = 35, shown as " 01 <mins> e 35 <secs>".
                    if (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) > 1) {
                        text = String.format(Locale.getDefault(),
                                " %02d " + getString(R.string.mins),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                    } else {
                        text = String.format(Locale.getDefault(),
                                " %02d " + getString(R.string.mins) + " e %02d " + getString(R.string.secs),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                    }
                }
                timeRemaining.setText(text);
            }

            // Saves the wallet locally as expired, then relaunches this activity with it.
            // CLEAR_TOP replaces the current instance, so the screen re-renders down the
            // non-matching grey branch.
            public void onFinish() {
                wallet.setStatus(getString(R.string.expired));
                databaseManager.insertOrUpdateWallet(wallet);
                Intent intent = new Intent(TicketDetailActivity.this, TicketDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("com.posytron.atam.wallet", wallet);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }.start();
    }

    /**
     * Sends the validation and handles four outcomes. Success data saves and reloads the screen. A
     * body-level error message goes to showError. An HTTP error is parsed by ApiErrorUtils. A
     * transport failure shows a toast. Each of these dismisses the progress dialog.
     */
    private void validateTicket(String url) {
        // The final argument makes the dialog cancelable, so the user can dismiss it while the
        // request keeps running.
        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);
        ApiService service = ServiceGenerator.createService(ApiService.class);
        Call<ValidateTicketResponse> call = service.validateTicket(url);
        call.enqueue(new Callback<ValidateTicketResponse>() {
            @Override
            public void onResponse(Call<ValidateTicketResponse> call, Response<ValidateTicketResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().getData() != null) {
                        AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", "ticketDetailValidationSuccess", "ticketDetailValidation" + wallet.pickTicket().getId() + "/success");
                        WalletWithScheduleNotification walletWithScheduleNotification = response.body().getData();

                        // Server-sent reminders are scheduled as local notifications, then cleared
                        // from the response object.
                        ArrayList<ScheduleNotification> notifications = walletWithScheduleNotification.getSchedule_notification();
                        if (notifications != null) {
                            LocalNotification.scheduledNotification(TicketDetailActivity.this, notifications);
                            walletWithScheduleNotification.setSchedule_notification(null);
                        }

                        // This local Wallet shadows the field. It is assembled field by field from
                        // the response and becomes the extra for the reloaded screen, while the
                        // field itself stays unchanged.
                        Wallet wallet = new Wallet();
                        wallet.setId(walletWithScheduleNotification.getId());
                        wallet.setUser_id(walletWithScheduleNotification.getUser_id());
                        wallet.setStatus(walletWithScheduleNotification.getStatus());
                        wallet.setOrder_id(walletWithScheduleNotification.getOrder_id());
                        wallet.setQr_code(walletWithScheduleNotification.getQr_code());
                        wallet.setValidator_udid(walletWithScheduleNotification.getValidator_udid());
                        wallet.setPurchased_at(walletWithScheduleNotification.getPurchased_at());
                        wallet.setValidated_at(walletWithScheduleNotification.getValidated_at());
                        wallet.setExpired_at(walletWithScheduleNotification.getExpired_at());
                        wallet.setSuspended_at(walletWithScheduleNotification.getSuspended_at());
                        wallet.setTicketId(walletWithScheduleNotification.pickTicket().getId());
                        wallet.setTicket(walletWithScheduleNotification.pickTicket());
                        // Seeds revalidated_at with the validation time. The age check in onResume
                        // then measures from validation until the first revalidation.
                        wallet.setRevalidated_at(walletWithScheduleNotification.getValidated_at());

                        databaseManager.insertOrUpdateTicket(wallet.pickTicket());
                        databaseManager.insertOrUpdateWallet(wallet);

                        progress.dismiss();
                        // Relaunching with CLEAR_TOP replaces this instance, so onCreate
                        // re-renders from the freshly validated wallet and its new status.
                        Intent intent = new Intent(TicketDetailActivity.this, TicketDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("com.posytron.atam.wallet", wallet);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (response.body().getError() != null) {
                        AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", "ticketDetailValidationError", "ticketDetailValidation/" + wallet.pickTicket().getId() + "/error");
                        progress.dismiss();

                        showError(response.body().getError());
                    } else {
                        progress.dismiss();

                        Toast.makeText(TicketDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }

                } else if (response.errorBody() != null) {
                    AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", "ticketDetailValidationError", "ticketDetailValidation/" + wallet.pickTicket().getId() + "/error");
                    progress.dismiss();
                    ErrorResponse error = ApiErrorUtils.parseError(response);
                    int code = response.code();

                    // A 412 response goes to ApiErrorUtils.showDialog. Any other error code shows
                    // the parsed message in the plain OK dialog.
                    if (code != 412) {
                        showError(error.getError());
                    } else {
                        ApiErrorUtils.showDialog(TicketDetailActivity.this, error.getError());
                    }
                } else {
                    progress.dismiss();
                    Toast.makeText(TicketDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ValidateTicketResponse> call, Throwable t) {
                progress.dismiss();
                Log.d("onFailure", t.toString());
                Toast.makeText(TicketDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Encodes the text as a 512×512 QR bitmap. An encoding failure is only printed, and null is
     * returned.
     */
    private Bitmap generateQRBitMap(String text) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        Bitmap bitmap = null;
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, 512, 512);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Turns a Unix-seconds string into dd/MM/yyyy. A null, empty or non-numeric input returns
     * null. For example "abc" fails Long.parseLong, is caught, and yields null.
     */
    private String getDate(String date) {
        if (date != null && !date.isEmpty()) {
            Date _date = null;
            try {
                _date = new java.util.Date(Long.parseLong(date) * 1000L);
            } catch (Exception e) {
                _date = null;
            }

            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

            if (_date != null) {
                return df.format(_date);
            }

        }

        return null;
    }

    private void setupRecycler(UserProfile profile) {
        String[] labels = getResources().getStringArray(R.array.user_profile_labels_season_ticket);
        // Three empty values stand in when no profile is stored. Otherwise the values are first
        // name, last name and formatted birth date, in the order the label array is read.
        String[] values = {"", "", ""};
        if (profile != null) {
            values = new String[]{profile.getFirstname(), profile.getLastname(), getDate(profile.getBirthdate())};
        }

        List<UserProfileItem> items = new ArrayList<>();
        // Pairs each label with the value at the same index. The loop length comes from the
        // resource array, while values always has three entries.
        for (int i = 0; i < labels.length; i++) {
            UserProfileItem item = new UserProfileItem();
            item.setKey(labels[i]);
            item.setValue(values[i]);
            items.add(item);
        }

        recycler.setHasFixedSize(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        UserProfileAdapter adapter = new UserProfileAdapter(this, items);
        recycler.setAdapter(adapter);
    }

    /**
     * Convenience overload with no suspension time, so the request carries only the typology.
     */
    private void revalidateTicket(String url, String typology, boolean showLoading) {
        revalidateTicket(url, typology, null, showLoading);
    }

    /**
     * Shared by the manual flows (QR tap and error dialog) and the automatic flow in onResume. The
     * typology picks the analytics names, and a non-null suspension_date switches to a request
     * body containing a Suspension.
     */
    private void revalidateTicket(String url, String typology, Long suspension_date, Boolean showLoading) {
        String event = "autoRevalidate";
        String label = "autoRevalidate/" + wallet.pickTicket().getId();

        // Defaults to the automatic event names. A typology equal to the manual string switches
        // them to the manual variants.
        if (typology.equals(getString(R.string.manual_typology))) {
            event = "manualRevalidate";
            label = "manualRevalidate/" + wallet.pickTicket().getId();
        }
        AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", event, label);

        if (showLoading) {
            progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);
        }

        ApiService service = ServiceGenerator.createService(ApiService.class);
        Call<RevalidateTicketResponse> call;

        if (suspension_date != null) {
            final RevalidateTicketModel revalidateTicketModel = new RevalidateTicketModel();
            revalidateTicketModel.setTypology(typology);
            Suspension suspension = new Suspension(suspension_date);
            revalidateTicketModel.setSuspension(suspension);
            call = service.revalidateTicket(url, revalidateTicketModel);
        } else {
            call = service.revalidateTicket(url, typology);
        }

        call.enqueue(new Callback<RevalidateTicketResponse>() {
            @Override
            public void onResponse(Call<RevalidateTicketResponse> call, Response<RevalidateTicketResponse> response) {
                // Mirrors the earlier showLoading check, because the progress field is only set
                // for this call when loading was shown.
                if (showLoading) {
                    progress.dismiss();
                }
                if (response.isSuccessful()) {
                    String event = "autoRevalidateSuccess";
                    String label = "autoRevalidate/" + wallet.pickTicket().getId() + "success";
                    if (typology.equals(getString(R.string.manual_typology))) {
                        event = "manualRevalidateSuccess";
                        label = "manualRevalidate/" + wallet.pickTicket().getId() + "success";
                    }
                    AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", event, label);
                    // Shadows the field with the server's wallet. The new revalidation time is now
                    // on the device clock, and the suspension is cleared before saving and
                    // reloading.
                    Wallet wallet = response.body().getData();
                    wallet.setTicketId(wallet.pickTicket().getId());
                    wallet.setRevalidated_at((new Date().getTime()) / 1000);
                    wallet.setSuspended_at(null);
                    databaseManager.insertOrUpdateTicket(wallet.pickTicket());
                    databaseManager.insertOrUpdateWallet(wallet);
                    Intent intent = new Intent(TicketDetailActivity.this, TicketDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.posytron.atam.wallet", wallet);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (response.errorBody() != null) {
                    String event = "autoRevalidateError";
                    String label = "autoRevalidate/" + wallet.pickTicket().getId() + "error";
                    if (typology.equals(getString(R.string.manual_typology))) {
                        event = "manualRevalidateError";
                        label = "manualRevalidate/" + wallet.pickTicket().getId() + "error";
                    }
                    AnalyticsUtils.logAnalyticsEvent(TicketDetailActivity.this, "ticket", event, label);
                    // The error branches act on the field, the wallet currently shown. Clearing
                    // its QR and stamping a suspension time means the next render of this wallet
                    // offers manual revalidation, and that call sends the suspension back.
                    wallet.setQr_code(null);
                    wallet.setSuspended_at((new Date().getTime()) / 1000);
                    databaseManager.insertOrUpdateWallet(wallet);
                    ErrorResponse error = ApiErrorUtils.parseError(response);
                    int code = response.code();
                    if (code != 412) {
                        Toast.makeText(TicketDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    } else {
                        ApiErrorUtils.showDialog(TicketDetailActivity.this, error.getError());
                    }
                } else {
                    // A non-successful response with no error body is handled like an error
                    // response, but always ends with a generic toast.
                    wallet.setQr_code(null);
                    wallet.setSuspended_at((new Date().getTime()) / 1000);
                    databaseManager.insertOrUpdateWallet(wallet);
                    Toast.makeText(TicketDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

            // Network failure keeps the QR code but records the suspension time. The retry dialog
            // can then resend it with a manual revalidation.
            @Override
            public void onFailure(Call<RevalidateTicketResponse> call, Throwable t) {
                if (showLoading) {
                    progress.dismiss();
                }
                Log.d("onFailure", t.toString());
                wallet.setSuspended_at((new Date().getTime()) / 1000);
                databaseManager.insertOrUpdateWallet(wallet);
                showErrorDialog(getString(R.string.revalidate_error));
            }
        });
    }

    /**
     * Runs on every return to the screen, so the revalidation check repeats each time the user
     * comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, "ticketDetail/" + wallet.pickTicket().getId());
        // The check applies only when the status equals the in-use string and a QR code is
        // present. Suspended wallets have no QR code, so they are skipped here.
        if (wallet.getStatus().toLowerCase().equals(getString(R.string.in_use_by_you)) && wallet.getQr_code() != null && !wallet.getQr_code().isEmpty()) {
            long now = (new Date().getTime()) / 1000;
            // The first resume without a revalidation time starts the age clock now, without
            // calling the server.
            if (wallet.getRevalidated_at() == null) {
                wallet.setRevalidated_at(now);
                databaseManager.insertOrUpdateWallet(wallet);
            } else if (now - wallet.getRevalidated_at() > wallet.pickTicket().getMax_validation_age()) {
                if (Connectivity.isOnline(this)) {
                    String url = String.format("api/v2/wallet/%s/revalidate", wallet.getId());
                    revalidateTicket(url, getString(R.string.auto_typology), false);
                } else {
                    // Offline expiry of the validation age suspends the ticket locally, in the
                    // same way as a failed revalidation response, and offers the retry dialog.
                    wallet.setQr_code(null);
                    wallet.setSuspended_at((new Date().getTime()) / 1000);
                    databaseManager.insertOrUpdateWallet(wallet);

                    showErrorDialog(getString(R.string.revalidate_error));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Back press starts MainActivity with the same extra and flag as Up navigation, instead of
     * calling the superclass.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(TicketDetailActivity.this, MainActivity.class);
        intent.putExtra("com.posytron.atam.to.tickets", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
