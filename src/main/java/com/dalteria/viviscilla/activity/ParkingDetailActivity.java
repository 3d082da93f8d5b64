/*
 * Shows one stored parking session, picked by the id in the launching intent, and lets the user
 * stop it, ask for a receipt, extend it or start a new one in the same place. onCreate loads the
 * session from the local database and fills the views. An active session gets a one-second
 * countdown that redraws the remaining time and running costs; any other status is drawn in grey
 * with the final stored costs. The countdown is started only in onResume and cancelled in onPause,
 * and it relies on the currentTime field being refreshed just before each start. Stop and receipt
 * requests pass through confirm dialogs to the terminate and invoice interactors, whose callbacks
 * share the progress field; a successful stop, or the countdown passing the end time, saves the
 * session and relaunches this activity with CLEAR_TOP so the screen is rebuilt from the saved
 * record.
 */
package com.dalteria.viviscilla.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.services.parking.invoice.InvoiceInteractor;
import com.dalteria.viviscilla.apiCommunication.services.parking.invoice.OnInvoiceReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parking.terminate.OnTerminateParkingReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parking.terminate.TerminateParkingInteractor;
import com.dalteria.viviscilla.dao.NextPaymentPeriod;
import com.dalteria.viviscilla.dao.NotificationSetting;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.mainFragment.parking.AddressDataSingleton;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All times stored on Parking and NextPaymentPeriod are treated as epoch seconds and converted
 * with TimeUnit.SECONDS before they meet the millisecond values from Calendar.
 */
public class ParkingDetailActivity extends AppCompatActivity {

    /**
     * Opened for writing in onCreate and then used for the active-parking check, the entity loads
     * and every insertOrReplace in the listeners and network callbacks.
     */
    private DatabaseManager databaseManager;
    /**
     * Shared by the terminate and invoice flows: it is assigned just before each request starts
     * and dismissed in that request's success or error callback.
     */
    private ProgressDialog progress;

    /**
     * Wall-clock milliseconds taken when the countdown is (re)started; onTick subtracts it from
     * millisUntilFinished to get the time left until the end date, so it must be reset in onResume
     * right before count.start().
     */
    private long currentTime = Calendar.getInstance().getTime().getTime();
    /**
     * Stays null unless the session is active, which is why every lifecycle method checks it
     * before calling cancel or start.
     */
    private CountDownTimer count = null ;
    /**
     * Shortest run in milliseconds after which stopping is allowed: 3,600,000 ms is 60 minutes, so
     * a session started 40 minutes ago (2,400,000 ms) is refused.
     */
    private int MIN_DURATION_MILLS = 3600000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_detail);

        databaseManager = DatabaseManager.getInstance(this);
        // The writable database must be open before the load below and before any later insert
        // from the click listeners or callbacks.
        databaseManager.openWritableDb();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // The id comes from getDataFromExtras, which gives 0 when the extra is missing; a null
        // result closes the screen, and the return keeps the rest of onCreate from using a missing
        // session.
        final Parking parking = DatabaseManager.getInstance(this).getDaoSession().load(Parking.class, getDataFromExtras());
        if (parking == null) {
            finish();
            return;
        }

        final TextView remainingTime = findViewById(R.id.remaining_time);
        TextView status = findViewById(R.id.status);
        TextView duration = findViewById(R.id.duration);
        TextView zoneCode = findViewById(R.id.zone_code);
        TextView zoneName = findViewById(R.id.zone_name);
        TextView costPerMinute = findViewById(R.id.cost_per_minute);
        TextView vehicleName = findViewById(R.id.vehicle_name);
        TextView address = findViewById(R.id.address);
        final TextView date = findViewById(R.id.date);
        TextView from = findViewById(R.id.from);
        TextView to = findViewById(R.id.to);
        final TextView totalCostExpected = findViewById(R.id.total_cost_expected);
        final TextView costConsumed = findViewById(R.id.cost_consumed);
        final TextView refundableCost = findViewById(R.id.cost_refundable);

        // Shows the description of the first payment period whose per-minute cost is non-zero, so
        // free periods listed first are skipped; if every period is free the label stays empty.
        String costPerMinuteString = "";
        for (NextPaymentPeriod nextPaymentPeriod : parking.getParkingZone().getNextPaymentPeriods()) {
            if(nextPaymentPeriod.getCostPerMinute() != 0f){
                costPerMinuteString = nextPaymentPeriod.getDescription();
                break;
            }
        }
        costPerMinute.setText(costPerMinuteString);

        String statusString;
        // Only the exact status "active" gets the countdown and the extension button; any other
        // value falls through to the grey read-only layout.
        if (parking.getStatus().equals("active")) {
            final long timeToCount = TimeUnit.SECONDS.toMillis(1);
            // The countdown length is the end date as an absolute epoch time in milliseconds, not
            // a duration; onTick offsets it by currentTime, so the shown value is end minus now.
            // Example: with currentTime T and end T+5,400,000, the first tick gives about
            // 5,400,000 ms and shows 01:30:00, and later ticks shrink it by the elapsed time.
            count = new CountDownTimer(TimeUnit.SECONDS.toMillis(parking.getEndDate()), timeToCount) {


                public void onTick(long millisUntilFinished) {
                    // millisUntilFinished drops by the time elapsed since start, so subtracting
                    // the start time leaves the milliseconds until the end date; it turns negative
                    // once the end has passed.
                    long milisLeft = millisUntilFinished - currentTime;
                    // Minutes and seconds are reduced below 60 by subtracting the whole hours and
                    // whole minutes. Example: 5,025,000 ms is 1 hour, 83 minutes and 5025 seconds,
                    // giving 83-60=23 and 5025-4980=45, so 01:23:45.
                    remainingTime.setText(String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(milisLeft),
                            TimeUnit.MILLISECONDS.toMinutes(milisLeft) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milisLeft)),
                            TimeUnit.MILLISECONDS.toSeconds(milisLeft) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milisLeft))
                    ));


                     // Costs are recomputed on every tick: consumed comes from the payment periods
                     // up to now, and refundable is the estimated cost minus that, so it falls as
                     // time runs on.
                     float totalPrice = calculateCostExpected(parking);
                     totalCostExpected.setText(getString(R.string.total_cost_expected) + ": " + String.format("%.2f", parking.getEstimatedCost()) + "€");
                     costConsumed.setText(getString(R.string.cost_consumed) + ": " + String.format("%.2f",totalPrice) + "€");
                     refundableCost.setText(getString(R.string.cost_refundable) + ": " + String.format("%.2f",(parking.getEstimatedCost() - (totalPrice))) + "€");

                    // Once the end date has passed, the session is marked terminated and saved,
                    // then this activity is relaunched with CLEAR_TOP for the same id so onCreate
                    // rebuilds the screen in the terminated layout. The origin flag is passed on
                    // so back navigation still knows where to return, with from_new_parking taking
                    // precedence over from.map.
                    if(milisLeft < 0){
                        parking.setStatus("terminated");
                       databaseManager.getDaoSession().insertOrReplace(parking);
                        Intent i = new Intent(ParkingDetailActivity.this, ParkingDetailActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("com.posytron.atam.parking_id", getDataFromExtras());
                        Bundle extras = ParkingDetailActivity.this.getIntent().getExtras();
                        if (extras != null && extras.containsKey("com.posytron.atam.from_new_parking")
                                && extras.getBoolean("com.posytron.atam.from_new_parking")) {
                            i.putExtra("com.posytron.atam.from_new_parking", true);
                        }
                        else if (extras != null && extras.containsKey("com.posytron.atam.from.map")
                                && extras.getBoolean("com.posytron.atam.from.map")) {
                            i.putExtra("com.posytron.atam.from.map", true);
                        }
                        startActivity(i);


                    }
                }


                // Runs only if the countdown itself reaches zero; it does the same save and
                // relaunch as the negative-time branch in onTick.
                public void onFinish() {
                    parking.setStatus("terminated");
                    //viene aggiornato il database
                    DatabaseManager.getInstance(ParkingDetailActivity.this).getDaoSession().insertOrReplace(parking);

                    Intent i = new Intent(ParkingDetailActivity.this, ParkingDetailActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle extras = ParkingDetailActivity.this.getIntent().getExtras();
                    if (extras != null && extras.containsKey("com.posytron.atam.from_new_parking")
                            && extras.getBoolean("com.posytron.atam.from_new_parking")) {
                        i.putExtra("com.posytron.atam.from_new_parking", true);
                    } else if (extras != null && extras.containsKey("com.posytron.atam.from.map")
                            && extras.getBoolean("com.posytron.atam.from.map")) {
                        i.putExtra("com.posytron.atam.from.map", true);
                    }
                    i.putExtra("com.posytron.atam.parking_id", getDataFromExtras());
                    startActivity(i);

                }

            };
            statusString = getString(R.string.status_active);
            // Fills the cost lines once right away so they are not blank before onResume starts
            // the countdown and its first tick arrives.
            float totalPrice = calculateCostExpected(parking);
            totalCostExpected.setText(getString(R.string.total_cost_expected) + ": " + String.format("%.2f", parking.getEstimatedCost()) + "€");
            costConsumed.setText(getString(R.string.cost_consumed) + ": " + String.format("%.2f",totalPrice) + "€");
            refundableCost.setText(getString(R.string.cost_refundable) + ": " + String.format("%.2f",(parking.getEstimatedCost() - totalPrice)) + "€");

            // The extension container is shown only for active sessions, while the new-parking
            // container is shown only in the other branch.
            findViewById(R.id.extensionParkingContainer).setVisibility(View.VISIBLE);

            // se parcheggio attivo
        } else  {


            //se parcheggio terminato

            remainingTime.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.calendar_icon)).setImageResource(R.drawable.calendar_gray);
            ((ImageView) findViewById(R.id.address_icon)).setImageResource(R.drawable.pin_gray);
            ((ImageView) findViewById(R.id.vehicle_icon)).setImageResource(R.drawable.crnlg_veicolo_sosra_terminata);
            // Both containers switch to grey backgrounds so a finished session looks different
            // from an active one, whose layout defaults are left untouched.
            findViewById(R.id.container_info).setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_zone_grey));
            findViewById(R.id.container_time).setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.background_zone_border_grey));
            status.setTextColor(ContextCompat.getColor(this, R.color.black));
            duration.setTextColor(ContextCompat.getColor(this, R.color.black));
            zoneCode.setTextColor(ContextCompat.getColor(this, R.color.dark_grey));
            zoneName.setTextColor(ContextCompat.getColor(this, R.color.black));
            costPerMinute.setTextColor(ContextCompat.getColor(this, R.color.black));
            vehicleName.setTextColor(ContextCompat.getColor(this, R.color.black));
            address.setTextColor(ContextCompat.getColor(this, R.color.black));
            date.setTextColor(ContextCompat.getColor(this, R.color.black));
            ((TextView) findViewById(R.id.mins)).setTextColor(ContextCompat.getColor(this, R.color.black));
            findViewById(R.id.newParkingContainer).setVisibility(View.VISIBLE);

            // For finished sessions the costs come from stored values instead of
            // calculateCostExpected: consumed is actualCost and the third line shows the refund
            // already made, under the cost_refunded label.
            totalCostExpected.setText(getString(R.string.total_cost_expected) + ": " + String.format("%.2f", parking.getEstimatedCost()) + "€");
            costConsumed.setText(getString(R.string.cost_consumed) + ": " + String.format("%.2f",parking.getActualCost()) + "€");
            refundableCost.setText(getString(R.string.cost_refunded) + ": " + String.format("%.2f",parking.getRefund()) + "€");
            statusString = getString(R.string.status_terminated);

        }
        status.setText(statusString);

        // Planned duration in whole minutes from the stored start and end seconds, truncated:
        // 5,430 s between them shows 90.
        long minutes = TimeUnit.SECONDS.toMinutes(parking.getEndDate() - parking.getStartDate());
        duration.setText(String.valueOf(minutes));
        zoneCode.setText(parking.getParkingZone().getCode());
        zoneName.setText(parking.getParkingZone().getName());
        vehicleName.setText(parking.getVehicle().getName());
        address.setText(parking.getAddress());
        // The date line shows the end day, while from and to show the start and end times;
        // formatDate uses the device's default time zone.
        date.setText(formatDate(new Date(TimeUnit.SECONDS.toMillis(parking.getEndDate())), "dd/MM/yy"));
        from.setText(formatDate(new Date(TimeUnit.SECONDS.toMillis(parking.getStartDate())), "HH:mm"));
        to.setText(formatDate(new Date(TimeUnit.SECONDS.toMillis(parking.getEndDate())), "HH:mm"));

        Button stop = findViewById(R.id.stop_parking);
        Button newParking = findViewById(R.id.new_parking);
        Button requestReceipt = findViewById(R.id.request_receipt);
        Button extensionParking = findViewById(R.id.extension_parking);



        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged before the duration check, so refused attempts are counted as well.
                AnalyticsUtils.logAnalyticsEvent(ParkingDetailActivity.this, "parking", "stopParking", "stopParking/"+parking.getId());

                long now = Calendar.getInstance().getTime().getTime();
                long start = TimeUnit.SECONDS.toMillis(parking.getStartDate());

                // Stopping is refused while less than MIN_DURATION_MILLS has passed since the
                // stored start; otherwise the confirm dialog decides whether the request is sent.
                if((now-start) < MIN_DURATION_MILLS){
                    showDialog(getString(R.string.termination_not_possible));
                }
                else {
                    showTerminateConfirm(parking.getId());

                }

            }
        });

        requestReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.logAnalyticsEvent(ParkingDetailActivity.this, "parking", "invoiceRequest", "invoiceRequest/"+parking.getId());
                // Nothing is sent to the server until the user confirms in the receipt dialog.
                showInvoiceConfirm(parking.getId());
            }
        });

        newParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only one active session is allowed, so a new one is blocked while the database
                // reports an active parking.
                if (databaseManager.getActiveParking() != null) {
                    Toast.makeText(ParkingDetailActivity.this, getString(R.string.cannot_activate_multiple_parking), Toast.LENGTH_SHORT).show();
                } else {
                    AnalyticsUtils.logAnalyticsEvent(ParkingDetailActivity.this, "parking", "restartParking", "restartParking");
                    Intent i = new Intent(ParkingDetailActivity.this, MainActivity.class);
                    i.putExtra("com.posytron.atam.to.parking", true);
                    Bundle extras = ParkingDetailActivity.this.getIntent().getExtras();
                    // Here from.map is passed on whenever the key exists, without reading its
                    // boolean, unlike the relaunch paths that check its value.
                    if (extras != null && extras.containsKey("com.posytron.atam.from.map")) {
                        i.putExtra("com.posytron.atam.from.map", true);
                    }
                    i.putExtra("com.posytron.atam.to.parking_page", 2);
                    // The singleton is prefilled with this session's position, address, zone and
                    // vehicle, so the parking flow on page 2 of MainActivity starts from the same
                    // spot.
                    AddressDataSingleton data = AddressDataSingleton.getInstance();
                    data.setPosition(new LatLng(parking.getLatitude(), parking.getLongitude()));
                    data.setAddress(parking.getAddress());
                    data.setZone(parking.getParkingZone());
                    data.setVehicle(parking.getVehicle());
                    // The vehicle reloaded by id has its status set to active on that loaded
                    // object and is stored as the favourite; no insertOrReplace follows in this
                    // listener.
                    databaseManager.getDaoSession().getVehiclesDao().load(parking.getVehicleId()).setStatus("active");
                    SharedPreference.setFavoriteVehicle(parking.getVehicleId());

                    // CLEAR_TOP closes the activities above an existing MainActivity in the task,
                    // including this one, instead of stacking a new copy on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });

        extensionParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Extension sends the user to the parking flow without prefilling the singleton;
                // only the to.parking and from.map flags are carried.
                Intent i = new Intent(ParkingDetailActivity.this, MainActivity.class);
                i.putExtra("com.posytron.atam.to.parking", true);
                Bundle extras = ParkingDetailActivity.this.getIntent().getExtras();
                if (extras != null && extras.containsKey("com.posytron.atam.from.map")) {
                    i.putExtra("com.posytron.atam.from.map", true);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and, when it was opened after creating a
        // parking or from the map, reopens MainActivity with to.parking_menu or from.map so it
        // lands on the matching section; other launches just return to the previous screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                Bundle extras = ParkingDetailActivity.this.getIntent().getExtras();
                if (extras != null && (extras.containsKey("com.posytron.atam.from_new_parking") || extras.containsKey("com.posytron.atam.from.map"))) {
                    Intent i = new Intent(ParkingDetailActivity.this, MainActivity.class);
                    if (extras.containsKey("com.posytron.atam.from_new_parking") && extras.getBoolean("com.posytron.atam.from_new_parking")) {
                        i.putExtra("com.posytron.atam.to.parking_menu", true);
                    }
                    else if (extras.containsKey("com.posytron.atam.from.map") && extras.getBoolean("com.posytron.atam.from.map")) {
                        i.putExtra("com.posytron.atam.from.map", true);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the up-arrow handling; super.onBackPressed is not called because finish()
        // already closes the screen.
        finish();
        Bundle extras = ParkingDetailActivity.this.getIntent().getExtras();
        if (extras != null && (extras.containsKey("com.posytron.atam.from_new_parking") || extras.containsKey("com.posytron.atam.from.map"))) {
            Intent i = new Intent(ParkingDetailActivity.this, MainActivity.class);
            if (extras.containsKey("com.posytron.atam.from_new_parking") && extras.getBoolean("com.posytron.atam.from_new_parking")) {
                i.putExtra("com.posytron.atam.to.parking_menu", true);
            }
            else if (extras.containsKey("com.posytron.atam.from.map") && extras.getBoolean("com.posytron.atam.from.map")) {
                i.putExtra("com.posytron.atam.from.map", true);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Returns 0 when there are no extras or no such key, and that 0 is passed as is to the DAO
     * load and to the relaunch intents.
     */
    private long getDataFromExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.posytron.atam.parking_id")) {
            return extras.getLong("com.posytron.atam.parking_id");
        }
        return 0;
    }

    /**
     * Builds a new SimpleDateFormat per call with the default locale and time zone; the pattern
     * decides which part of the date is shown.
     */
    private String formatDate(Date date, String strFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
        return sdf.format(date);
    }



    // Cost so far: the first hour is charged at the base rate, the rest at the after-first-hour rate
    private float calculateCostExpected(Parking parking) {
        // cost sums each charged period; minutes, despite its name, accumulates the milliseconds
        // already charged and decides which rate applies to the next period.
        float cost = 0;
        long now = Calendar.getInstance().getTime().getTime();
        int minutes = 0;
        // Working copies of the zone's payment periods keyed by list index; index_start and
        // index_end mark the first and last period to charge and stay 0 when no period matches.
        HashMap<Integer, NextPaymentPeriod> pairMap = new HashMap<>();
        int index_start = 0;
        int index_end=0;
        for(int i = 0; i <  parking.getParkingZone().getNextPaymentPeriods().size(); i++){

            NextPaymentPeriod nextPaymentPeriod = parking.getParkingZone().getNextPaymentPeriods().get(i);
            // A fresh NextPaymentPeriod is built so the clipping below changes only the copy,
            // never the periods held by the zone.
            NextPaymentPeriod period = new NextPaymentPeriod(nextPaymentPeriod.getId(),nextPaymentPeriod.getStartDate(),nextPaymentPeriod.getEndDate(),nextPaymentPeriod.getDescription(),nextPaymentPeriod.getCostPerMinute(),nextPaymentPeriod.getCostPerMinuteAfterFirstHour(),nextPaymentPeriod.getZoneIdForNextPaymentPeriod());

                // The period containing the parking start is clipped to begin at that start and
                // becomes both the first and, for now, the last period to charge.
                if (parking.getStartDate() >= period.getStartDate() && parking.getStartDate() <= period.getEndDate()) {

                    period.setStartDate(parking.getStartDate());
                    index_start = i;
                    index_end = index_start;
                }


                // The period containing the current time is clipped to end now and becomes the
                // last period; now is converted to seconds first to match the stored times. If
                // both checks hit the same period, it runs from the parking start to now.
                if (TimeUnit.MILLISECONDS.toSeconds(now) >= period.getStartDate() && TimeUnit.MILLISECONDS.toSeconds(now) <= period.getEndDate()) {
                     period.setEndDate(TimeUnit.MILLISECONDS.toSeconds(now));
                    index_end = i;
                }
                pairMap.put(i, period);

        }
        float totalCost=0;

            for (Map.Entry<Integer, NextPaymentPeriod> m : pairMap.entrySet()) {
                int key = m.getKey();
                NextPaymentPeriod value = m.getValue();

                // Only periods inside the index range with a non-zero base rate are charged, so
                // free periods add neither cost nor time to the running total.
                if(key >= index_start && key <= index_end && value.getCostPerMinute() != 0) {
                    // Length of this clipped period in milliseconds, used to see whether it
                    // crosses the one-hour mark.
                    int periodMillis = (int)TimeUnit.SECONDS.toMillis(value.getEndDate() - value.getStartDate());

                    // Three cases by time already charged: past one hour, the whole period uses
                    // the after-first-hour rate; crossing one hour, it is split at the hour mark;
                    // otherwise it is all at the base rate.
                    if(minutes>TimeUnit.HOURS.toMillis(1)){
                    totalCost = (float)(TimeUnit.SECONDS.toMinutes(value.getEndDate() - value.getStartDate())) * (float)(value.getCostPerMinuteAfterFirstHour());
                    }
                    else if((minutes+periodMillis)>=TimeUnit.HOURS.toMillis(1)) {
                        // Split example: a single 90-minute period with nothing charged before
                        // gives remaining 3,600,000 ms (60 min) at the base rate and remaining2
                        // 1,800,000 ms (30 min) at the later rate; at 0.02 and 0.03 per minute
                        // that is 1.20 + 0.90 = 2.10.
                        int remaining = (int) (TimeUnit.HOURS.toMillis(1) - minutes);
                        int remaining2 = (int) (minutes + periodMillis - TimeUnit.HOURS.toMillis(1));
                        totalCost = (float) (TimeUnit.MILLISECONDS.toMinutes(remaining)) * (float) value.getCostPerMinute() +
                                (float) (TimeUnit.MILLISECONDS.toMinutes(remaining2)) * (float) value.getCostPerMinuteAfterFirstHour();
                    }

                    else{
                        // Adding 60 seconds before truncating adds one minute to the whole-minute
                        // count: 1,800 s becomes 31 minutes, so at 0.02 per minute the cost is
                        // 0.62.
                        totalCost = (float)(TimeUnit.SECONDS.toMinutes(value.getEndDate() - value.getStartDate()+ 60)) * (float)(value.getCostPerMinute());

                    }

                    // The period's length is added in milliseconds, the same unit the hour checks
                    // above compare against.
                    minutes += (int) TimeUnit.SECONDS.toMillis(value.getEndDate() - value.getStartDate());
                    cost += totalCost;
                    totalCost = 0;



                }
            }





        return cost;
    }


    /**
     * Only the confirm button sends the stop request, and only when Connectivity reports the
     * device online; cancel just closes the dialog.
     */
    private void showTerminateConfirm(final Long parking_id) {
        LayoutInflater inflater = getLayoutInflater();
        View mView = inflater.inflate(R.layout.alert_terminated_confirm, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(ParkingDetailActivity.this);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // Fixes the dialog at 360 by 540 dp, converted to pixels for the current screen.
        dialog.getWindow().setLayout((int) ActivitiesUtils.convertDpToPixel((float) 360), (int) ActivitiesUtils.convertDpToPixel((float) 540));

        mView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        mView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isOnline(ParkingDetailActivity.this)) {
                    TerminateParkingInteractor terminateParkingInteractor = new TerminateParkingInteractor();
                    // Indeterminate and cancelable progress, kept in the shared field so the
                    // callbacks below can dismiss it.
                    progress = ProgressDialog.show(ParkingDetailActivity.this, null, getString(R.string.loading), true, true);
                    terminateParkingInteractor.terminateParking(ParkingDetailActivity.this, parking_id, new OnTerminateParkingReadyCallback.OnTerminateParkingReady() {

                        @Override
                        public void OnTerminateSuccess(Parking parking) {
                            dialog.dismiss();
                            progress.dismiss();
                            AnalyticsUtils.logAnalyticsEvent(ParkingDetailActivity.this, "parking", "stopParkingSuccess", "stopParking/"+parking.getId()+"/success");
                            // Cancel local push notifications
                            List<NotificationSetting> notificationSettings = databaseManager.getDaoSession().loadAll(NotificationSetting.class);
                            for (NotificationSetting notificationSetting : notificationSettings) {
                                LocalNotification.cancelNotification(ParkingDetailActivity.this, parking.getId() + notificationSetting.getMissingMinutes());
                            }

                            // The returned vehicle and zone are saved first and their ids copied
                            // onto the parking before it is saved, so the stored session points at
                            // the saved rows.
                            databaseManager.getDaoSession().insertOrReplace(parking.pickVehicle());
                            databaseManager.getDaoSession().insertOrReplace(parking.pickZone());
                            parking.setVehicleId(parking.pickVehicle().getId());
                            parking.setParkingZoneId(parking.pickZone().getId());
                            databaseManager.getDaoSession().insertOrReplace(parking);

                            // Relaunching with the returned id rebuilds the screen from the
                            // terminated record; only the from_new_parking flag is forwarded here,
                            // not from.map.
                            Intent i = new Intent(ParkingDetailActivity.this, ParkingDetailActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle extras = ParkingDetailActivity.this.getIntent().getExtras();
                            if (extras != null && extras.containsKey("com.posytron.atam.from_new_parking")) {
                                if (extras.getBoolean("com.posytron.atam.from_new_parking")) {
                                    i.putExtra("com.posytron.atam.from_new_parking", true);
                                }
                            }
                            i.putExtra("com.posytron.atam.parking_id", parking.getId());
                            startActivity(i);


                        }

                        @Override
                        public void OnTerminateServiceError(String status) {
                            // On error only the progress dialog closes; the confirm dialog stays
                            // open for another try, and a null status falls back to the generic
                            // error text.
                            progress.dismiss();
                            AnalyticsUtils.logAnalyticsEvent(ParkingDetailActivity.this, "parking", "stopParkingError", "stopParking/"+parking_id+"/error");
                            if (status == null) {
                                status = getString(R.string.error);
                            }
                            Toast.makeText(ParkingDetailActivity.this, status, Toast.LENGTH_SHORT).show();

                        }

                    });
                } else {
                    Toast.makeText(ParkingDetailActivity.this, getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same dialog pattern as showTerminateConfirm, but on success the server's message is shown in
     * a dialog instead of relaunching the screen.
     */
    private void showInvoiceConfirm(final long parkingId) {
        LayoutInflater inflater = getLayoutInflater();
        View mView = inflater.inflate(R.layout.alert_invoice_confirm, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(ParkingDetailActivity.this);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.getWindow().setLayout((int) ActivitiesUtils.convertDpToPixel((float) 360), (int) ActivitiesUtils.convertDpToPixel((float) 540));

        mView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        mView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isOnline(ParkingDetailActivity.this)) {
                    InvoiceInteractor invoiceInteractor = new InvoiceInteractor();
                    progress = ProgressDialog.show(ParkingDetailActivity.this, getString(R.string.app_name), getString(R.string.loading), true, true);
                    invoiceInteractor.getInvoice(ParkingDetailActivity.this, parkingId, new OnInvoiceReadyCallback.OnInvoiceReady() {

                        @Override
                        public void OnInvoiceSuccess(String message) {

                            dialog.dismiss();
                            progress.dismiss();
                            AnalyticsUtils.logAnalyticsEvent(ParkingDetailActivity.this, "parking", "invoiceRequestSuccess", "invoiceRequestSuccess/"+parkingId+"/success");
                            // The message dialog is skipped once the activity is finishing, since
                            // a dialog needs a live window to attach to.
                            if(!isFinishing()){
                                showDialog(message);
                            }
                        }

                        @Override
                        public void OnInvoiceServiceError(String status) {

                            progress.dismiss();
                            AnalyticsUtils.logAnalyticsEvent(ParkingDetailActivity.this, "parking", "invoiceRequestError", "invoiceRequestError/"+parkingId+"/error");
                            if (status == null) {
                                status = getString(R.string.error);
                            }
                            Toast.makeText(ParkingDetailActivity.this, status, Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {
                    Toast.makeText(ParkingDetailActivity.this, getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Message dialog that back and outside touches cannot close; only the OK button dismisses it.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ParkingDetailActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dialogInterface.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticking while the screen is hidden; onResume starts it again.
        if (count != null) {count.cancel();}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (count != null) {
            count.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(ParkingDetailActivity.this, getString(R.string.parking_detail_tracker));
        // CountDownTimer.start() restarts from the full length, the absolute end time, so
        // currentTime must be refreshed first to keep millisUntilFinished minus currentTime equal
        // to the time left.
        currentTime = Calendar.getInstance().getTime().getTime();
        if (count != null) {
            count.start();
        }
    }

}
