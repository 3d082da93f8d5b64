/*
 * Robolectric tests for parking subscriptions against BackendStub: syncing them into the list with
 * their reminder alarm, the detail and its notification settings, row colours and redraws, and the
 * shop's return link and fired reminders. setUp starts the stub, logs in the seeded user and buys
 * one subscription for a new car. It keeps that JSON in a field so tests can read its ids and
 * reminder schedule. Activities are built with Robolectric and checked through their views, the
 * AlarmManager shadow and the notification shadow.
 */
package com.dalteria.viviscilla.parking;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static com.dalteria.viviscilla.TestSupport.visibleTexts;
import static com.dalteria.viviscilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.TestSupport;
import com.dalteria.viviscilla.activity.ParkingSubscriptionDetailActivity;
import com.dalteria.viviscilla.activity.ParkingSubscriptionsActivity;
import com.dalteria.viviscilla.activity.SubscriptionNotificationSettingsActivity;
import com.dalteria.viviscilla.activity.SubscriptionsPurchaseActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;


import java.util.HashSet;
import java.util.Set;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SubscriptionsTest {

    private static final String EMAIL = "maria.rossi@example.it";
    /**
     * The stub's JSON for the subscription bought in setUp, shared by all three tests for its
     * vehicleId, id and schedule_notifications.
     */
    private JsonObject subscription;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.logInSeededUser();
        JsonObject car = BackendStub.state.addVehicle(EMAIL, "Panda", "AB123CD");
        // Created for every test, so each test starts with one subscription whose single reminder
        // is expected to be scheduled once the app has synced it.
        subscription = BackendStub.state.buySubscription(EMAIL, car.get("id").getAsLong());
    }

    /**
     * The AlarmManager whose Robolectric shadow lists the alarms the app has scheduled.
     */
    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void aSubscriptionSyncsIntoItsSectionShowsItsDetailAndItsReminderCanBeSwitchedOff() {
        ParkingSubscriptionsActivity list = Robolectric.buildActivity(ParkingSubscriptionsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.subscription_list);
        waitFor(() -> visibleTexts(rows).contains("Sosta centro"));
        // Syncing the list schedules exactly one alarm, the subscription's reminder.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());

        rows.getChildAt(0).performClick();
        Intent detailIntent = nextStarted(list);
        ParkingSubscriptionDetailActivity detail = Robolectric.buildActivity(ParkingSubscriptionDetailActivity.class, detailIntent).setup().get();
        assertTrue(visibleTexts(detail.getWindow().getDecorView()).contains("Abbonamento mensile"));
        assertEquals("AB123CD", ((TextView) detail.findViewById(R.id.vehicle_plate)).getText().toString());

        // The settings menu item is passed straight to the handler, without a toolbar, and the
        // settings activity is built from the intent the handler started.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SubscriptionNotificationSettingsActivity settings = Robolectric.buildActivity(SubscriptionNotificationSettingsActivity.class, nextStarted(detail)).setup().get();
        CompoundButton reminder = (CompoundButton) ((ViewGroup) settings.findViewById(R.id.notifications)).getChildAt(0);
        assertTrue(reminder.isChecked());
        // The first switch starts checked. Clicking it turns the reminder off and cancels the only
        // alarm.
        reminder.performClick();
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void eachSubscriptionKeepsItsColourAndAReturnDrawsOneSetOfSections() {
        // A second subscription for the same car is given its own colour in the stub, so the two
        // rows can be told apart by header colour.
        BackendStub.state.buySubscription(EMAIL, subscription.get("vehicleId").getAsLong()).addProperty("color", "#C62828");
        ActivityController<ParkingSubscriptionsActivity> controller = Robolectric.buildActivity(ParkingSubscriptionsActivity.class).setup();
        RecyclerView rows = controller.get().findViewById(R.id.subscription_list);
        waitFor(() -> rows.getChildCount() == 2);
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            GradientDrawable header = (GradientDrawable) rows.getChildAt(i).findViewById(R.id.header_content).getBackground();
            colours.add(header.getColor().getDefaultColor());
        }
        // A set of two colours means each row draws its own colour rather than sharing one.
        assertEquals(2, colours.size());

        RecyclerView.Adapter<?> before = rows.getAdapter();
        // Pausing and resuming reloads the list with a new adapter. A single item decoration
        // afterwards shows the section headers were not added a second time.
        controller.pause().resume();
        waitFor(() -> rows.getAdapter() != before && rows.getChildCount() == 2);
        assertEquals(1, rows.getItemDecorationCount());
    }

    @Test
    public void theShopLinkBackSyncsAndAFiredReminderOpensTheDetail() {
        // nessuna pagina ancora (indirizzo mancante): indietro e la freccia chiudono il negozio
        SubscriptionsPurchaseActivity empty = Robolectric.buildActivity(SubscriptionsPurchaseActivity.class).setup().get();
        empty.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(empty.isFinishing());
        SubscriptionsPurchaseActivity back = Robolectric.buildActivity(SubscriptionsPurchaseActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());

        Intent intent = new Intent(app(), SubscriptionsPurchaseActivity.class);
        intent.putExtra("com.posytron.atam.shop.url", app().getString(R.string.shop_url) + "categoria-prodotto/abbonamenti-sosta/?login_data=x");
        SubscriptionsPurchaseActivity shop = Robolectric.buildActivity(SubscriptionsPurchaseActivity.class, intent).setup().get();
        WebView web = shop.findViewById(R.id.web_view);
        // The shop page navigating to the app's custom scheme is intercepted by the WebViewClient
        // and opens the subscription list.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "atam://my-parking-subscriptions");
        assertEquals(ParkingSubscriptionsActivity.class.getName(), nextStarted(shop).getComponent().getClassName());

        // il promemoria scatta ad app in secondo piano
        TestSupport.appProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The first scheduled reminder from the subscription JSON supplies the alarm's value,
        // message and type.
        JsonObject reminder = subscription.getAsJsonArray("schedule_notifications").get(0).getAsJsonObject();
        TestSupport.fireAlarm(reminder.get("date").getAsInt(), reminder.get("message").getAsString(), "parking_subscription");

        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Index 1 is the second intent of the notification's PendingIntent. It opens the
        // subscription detail, with the subscription id as an extra.
        Intent opened = shadowOf(n.contentIntent).getSavedIntents()[1];
        assertEquals(ParkingSubscriptionDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(subscription.get("id").getAsLong(), opened.getLongExtra("com.posytron.atam.subscription", 0));
    }
}
