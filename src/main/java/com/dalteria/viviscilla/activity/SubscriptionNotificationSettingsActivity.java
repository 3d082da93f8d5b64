/*
 * Shows one switch for each stored reminder of a parking subscription whose id comes from an
 * intent extra. Each label gives the reminder's time and message. Toggling writes the active flag
 * back to the database and either schedules a local alarm for the reminder or cancels the one
 * keyed by its date.
 */
package com.dalteria.viviscilla.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import com.dalteria.viviscilla.dao.ParkingSubscriptionNotification;
import com.dalteria.viviscilla.model.ScheduleNotification;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/** I promemoria di un abbonamento: ognuno si accende o si spegne, e con lui il suo allarme. */
public class SubscriptionNotificationSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_notification_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.subscription_notifications);

        final DatabaseManager databaseManager = DatabaseManager.getInstance(this);
        // getExtras() must not be null here; getLong yields 0 when the key is missing.
        long id = getIntent().getExtras().getLong("com.posytron.atam.subscription");
        ParkingSubscription subscription = databaseManager.getParkingSubscriptionById(id);
        databaseManager.openWritableDb();
        // Gives the subscription the live session so the lazy getter below can load its reminders
        // from the database.
        subscription.__setDaoSession(databaseManager.getDaoSession());

        LinearLayout list = findViewById(R.id.notifications);
        // One formatter serves every label and uses the device's default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (final ParkingSubscriptionNotification notification : subscription.getSchedule_notifications()) {
            SwitchCompat item = new SwitchCompat(this);
            // Stored dates are in seconds and multiplied into milliseconds, a stored 90 becoming
            // 90000 ms; the L suffix keeps the product in long arithmetic.
            item.setText(format.format(new Date(notification.getDate() * 1000L)) + "\n" + notification.getMessage());
            item.setPadding(32, 32, 32, 32);
            // A null active flag counts as on, so reminders never toggled start switched on.
            item.setChecked(notification.getActive() == null || notification.getActive());
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    notification.setActive(isChecked);
                    databaseManager.openWritableDb();
                    // insertOrReplace writes the whole row back, so the flag persists across
                    // visits.
                    databaseManager.getDaoSession().insertOrReplace(notification);
                    if (isChecked) {
                        // The reminder's date fills both of the first two ScheduleNotification
                        // arguments and is also what cancelNotification receives, so both branches
                        // address the reminder by its date.
                        LocalNotification.scheduledNotification(SubscriptionNotificationSettingsActivity.this, Collections.singletonList(
                                new ScheduleNotification(notification.getDate(), notification.getDate(), notification.getMessage(), "parking_subscription")));
                    } else {
                        LocalNotification.cancelNotification(SubscriptionNotificationSettingsActivity.this, notification.getDate());
                    }
                }
            });
            list.addView(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
