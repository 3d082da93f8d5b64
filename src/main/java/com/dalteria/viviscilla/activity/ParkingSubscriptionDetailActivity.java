/*
 * Shows one parking subscription, loaded from the local database by the id passed in the launching
 * intent. onCreate calls getDatafromExtra first, because every later step reads the subscription
 * field that call fills. It then fills the colored header and border, the start and end dates and
 * times, the vehicle, status, validity, zone, purchase date and HTML description. For a
 * subscription whose lowercased status matches the active string, it also shows a countdown to the
 * end time. Stored timestamps are seconds since the epoch and are turned into milliseconds before
 * formatting or comparing. The options menu offers notification settings only for subscriptions
 * that are not expired and have scheduled notifications, and passes the same id on.
 */
package com.dalteria.viviscilla.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.HtmlUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ParkingSubscriptionDetailActivity extends AppCompatActivity {

    /**
     * Set once by getDatafromExtra during onCreate. onCreateOptionsMenu and onOptionsItemSelected
     * read it later, so they depend on onCreate having run first.
     */
    private ParkingSubscription subscription;
    /**
     * Pattern keeps two decimals and at least one integer digit, so a cost of 5 prints as "5.00"
     * and 0.5 as "0.50". The separator symbols come from the default locale.
     */
    private NumberFormat numberFormat = new DecimalFormat("#0.00");

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so each visit is tracked, not only the first
        // creation.
        AnalyticsUtils.trackAnalyticsScreen(this, getString(R.string.parking_subscription_detail_tracker));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_subscription_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        TextView title = findViewById(R.id.main_title);

        // Must come before any read of subscription below, since it assigns that field from the
        // intent extra.
        getDatafromExtra();
        title.setText(subscription.getTitle());

        LinearLayout container_time = findViewById(R.id.container_time);
        GradientDrawable gd_border = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.background_zone_border);
        // Stroke width is 2dp converted to pixels, and its color is the subscription's color
        // string as parsed by Color.parseColor, for example "#RRGGBB".
        gd_border.setStroke((int) ActivitiesUtils.convertDpToPixel(2), Color.parseColor(subscription.getColor()));
        container_time.setBackgroundDrawable(gd_border);


        TextView from_date = findViewById(R.id.from);
        TextView to_date = findViewById(R.id.to);

        TextView from_hour = findViewById(R.id.from_hours);
        TextView to_hour = findViewById(R.id.to_hours);

        // Start and end appear as dd/MM/yyyy dates and HH:mm times, in the device's default time
        // zone.
        from_date.setText(getDate(subscription.getStart_at()));
        to_date.setText(getDate(subscription.getEnd_at()));

        from_hour.setText("h " + getHours(subscription.getStart_at()));
        to_hour.setText("h " + getHours(subscription.getEnd_at()));

        RelativeLayout header_content = findViewById(R.id.header_content);
        TextView title_item = findViewById(R.id.title);
        TextView price = findViewById(R.id.price);

        GradientDrawable gd_header_content = (GradientDrawable) ContextCompat.getDrawable(this, R.drawable.background_header_subscription);
        gd_header_content.setColor(Color.parseColor(subscription.getColor()));
        header_content.setBackgroundDrawable(gd_header_content);
        title_item.setText(subscription.getName());
        price.setText(numberFormat.format(subscription.getCost()) + " €");

        TextView vehicle = findViewById(R.id.vehicle_name);
        TextView plate = findViewById(R.id.vehicle_plate);
        // A vehicle id of 0 means no linked vehicle. The name and plate views then keep whatever
        // text the layout gives them.
        if (subscription.getVehicleId() != 0) {
            Vehicles v = DatabaseManager.getInstance(this).getDaoSession().getVehiclesDao().load(subscription.getVehicleId());

            vehicle.setText(v.getName());
            plate.setText(v.getLicensePlate());
        }


        TextView status = findViewById(R.id.status);
        TextView validity = findViewById(R.id.validity);
        TextView validity_zone = findViewById(R.id.validity_zone);

        status.setText(subscription.getStatus());
        validity.setText(subscription.getValidity());
        validity_zone.setText(subscription.getZone());

        TextView purchase_date = findViewById(R.id.purchase_date);

        purchase_date.setText(getDate(subscription.getPurchased_at()));

        // Lowercasing makes the stored status case-insensitive, but the active string resource
        // must itself be lowercase to match.
        String status_s = subscription.getStatus().toLowerCase();
        if (status_s.equals(getString(R.string.subscription_active))) {
            TextView remaining = findViewById(R.id.remaining);
            // Remaining milliseconds until the end, clamped at 0 so a past end time counts as
            // zero. For example, an end 90 minutes away gives 5,400,000.
            long finish = Math.max(0, TimeUnit.SECONDS.toMillis(subscription.getEnd_at()) - System.currentTimeMillis());

            String time_text = "";

            // Uses the largest unit that is nonzero: whole days; else hours plus leftover minutes;
            // else minutes alone. For 5,400,000 ms there are 0 days and 1 hour, so the
            // singular-hour branch prints " 01 <hour> e 30 <mins>".
            if (TimeUnit.MILLISECONDS.toDays(finish) > 0) {
                String unit_time = "";
                // More than one whole day takes the plural unit and exactly one takes the
                // singular. Both are zero-padded to two digits, so 3 days prints " 03 <days>".
                if (TimeUnit.MILLISECONDS.toDays(finish) > 1) {
                    unit_time = getString(R.string.days);
                    time_text = String.format(Locale.getDefault(), " %02d " + unit_time,
                            TimeUnit.MILLISECONDS.toDays(finish));
                } else {
                    unit_time = getString(R.string.day);
                    time_text = String.format(Locale.getDefault(), " %02d " + unit_time,
                            TimeUnit.MILLISECONDS.toDays(finish));
                }
            } else if (TimeUnit.MILLISECONDS.toHours(finish) > 0) {

                String unit_time = "";
                if (TimeUnit.MILLISECONDS.toHours(finish) > 1) {
                    unit_time = getString(R.string.hours);
                    time_text = String.format(Locale.getDefault(), " %02d " + unit_time + " e %02d " + getString(R.string.mins), TimeUnit.MILLISECONDS.toHours(finish)
                            , TimeUnit.MILLISECONDS.toMinutes(finish) % 60);
                } else {
                    unit_time = getString(R.string.hour);
                    time_text = String.format(Locale.getDefault(), " %02d " + unit_time + " e %02d " + getString(R.string.mins), TimeUnit.MILLISECONDS.toHours(finish)
                            , TimeUnit.MILLISECONDS.toMinutes(finish) % 60);
                }
            } else {
                // Under an hour, 2 to 59 minutes print minutes only. With 0 or 1 minute left the
                // seconds are added, so 75 seconds prints " 01 <mins> e 15 <secs>".
                if (TimeUnit.MILLISECONDS.toMinutes(finish) > 1) {
                    time_text = String.format(Locale.getDefault(), " %02d " + getString(R.string.mins), TimeUnit.MILLISECONDS.toMinutes(finish));
                } else {
                    time_text = String.format(Locale.getDefault(), " %02d " + getString(R.string.mins) + " e %02d " + getString(R.string.secs), TimeUnit.MILLISECONDS.toMinutes(finish)
                            , TimeUnit.MILLISECONDS.toSeconds(finish) % 60);
                }
            }

            remaining.setText(time_text);
        } else {
            // Any status other than active hides the whole remaining-time row instead of showing a
            // countdown.
            LinearLayout container_remaining = findViewById(R.id.container_remaining);
            container_remaining.setVisibility(View.GONE);
        }

        TextView description = findViewById(R.id.description);

        // The description is stored as HTML markup and is rendered as styled text.
        description.setText(HtmlUtils.fromHtml(subscription.getDescription()));
    }

    /**
     * Reads the subscription id extra, defaulting to 0 when absent, and loads the matching record
     * through DatabaseManager. The list screen and the settings screen use the same extra key.
     */
    public void getDatafromExtra() {
        if (this.getIntent() != null) {
            long subscriptionId = getIntent().getLongExtra("com.posytron.atam.subscription", 0L);
            subscription = DatabaseManager.getInstance(this).getParkingSubscriptionById(subscriptionId);
        }
    }

    /**
     * Treats the argument as seconds since the epoch, converts it to milliseconds and formats it
     * as day/month/year. For example, 86400 gives 02/01/1970 when the default zone is UTC. A new
     * formatter is built on each call.
     */
    private String getDate(long date) {
        Date dateObject = null;
        try {
            dateObject = new Date(TimeUnit.SECONDS.toMillis(date));
        } catch (Exception e) {
        }

        DateFormat simple = new SimpleDateFormat("dd/MM/yyyy");
        // Format the date to Strings
        if (dateObject != null) {
            return simple.format(dateObject);
        } else
            return null;
    }

    /**
     * Same seconds-to-milliseconds conversion as getDate, but gives a 24-hour time, so 5400 gives
     * "01:30" in UTC.
     */
    private String getHours(long date) {
        Date dateObject = null;
        try {
            dateObject = new Date(TimeUnit.SECONDS.toMillis(date));
        } catch (Exception e) {
        }

        DateFormat simple = new SimpleDateFormat("HH:mm");
        // Format the date to Strings
        if (dateObject != null) {
            return simple.format(dateObject);
        } else
            return null;
    }


    /**
     * Inflates the settings menu only when the lowercased status is not the expired string and at
     * least one scheduled notification exists. It returns true in every case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        String status_s = subscription.getStatus().toLowerCase();

        if (status_s.equals(getString(R.string.subscription_expired))) {

        } else {
            if (subscription.getSchedule_notifications() != null && subscription.getSchedule_notifications().size() > 0)
                getMenuInflater().inflate(R.menu.subscription_detail, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Opens the notification settings screen with this subscription's id under the same
            // key that getDatafromExtra reads.
            Intent intent = new Intent(ParkingSubscriptionDetailActivity.this, SubscriptionNotificationSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("com.posytron.atam.subscription", subscription.getId());
            intent.putExtras(bundle);

            startActivity(intent);
            return true;
        }

        // The toolbar up arrow just finishes this screen, returning to whichever screen started
        // it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
