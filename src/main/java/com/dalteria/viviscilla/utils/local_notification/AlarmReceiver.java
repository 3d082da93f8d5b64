/*
 * Turns a scheduled alarm broadcast into a message for the user. When no process of this app is in
 * the foreground, it posts a system notification (for parking alarms only when an active parking
 * is stored). Tapping it opens MainActivity with a target screen chosen by the alarm's type
 * stacked on top: parking detail, a subscription or the subscription list, or MainActivity for
 * tickets. For parking, the active parking is first refreshed from the server and saved, while
 * goAsync holds the broadcast open. When the app is in the foreground, it starts
 * LocalNotificationReceiveActivity with the message instead.
 */
package com.dalteria.viviscilla.utils.local_notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.LocalNotificationReceiveActivity;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.ParkingDetailActivity;
import com.dalteria.viviscilla.activity.ParkingSubscriptionDetailActivity;
import com.dalteria.viviscilla.activity.ParkingSubscriptionsActivity;
import com.dalteria.viviscilla.apiCommunication.services.parking.get_detail.OnParkingReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parking.get_detail.ParkingInteractor;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import com.dalteria.viviscilla.dao.ParkingSubscriptionNotification;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Returns false once a foreground-importance process lists this package; otherwise true,
     * meaning the app is not in the foreground.
     */
    public static boolean isBackgroundRunning() {
        Context context = ScillaApplication.getAppContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : appProcess.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // These extras are written by LocalNotification.scheduledNotification; the date is the
        // alarm time in epoch seconds as an int, and a missing type falls to the final else
        // branch.
        final String contentMessage = intent.getExtras().getString("com.posytron.atam.notification_message");
        final int dateMessage = intent.getExtras().getInt("com.posytron.atam.notification_date");
        String notificationType = intent.getExtras().getString("com.posytron.atam.notification_type");

        if (isBackgroundRunning()) {
        if (notificationType != null && notificationType.equals("parking")) {
            final Intent notificationIntent = new Intent(context, ParkingDetailActivity.class);

            ParkingInteractor parkingInteractor = new ParkingInteractor();
            final DatabaseManager databaseManager = DatabaseManager.getInstance(context);
            databaseManager.openWritableDb();
            // Both notify calls for this type sit inside the callback, so nothing is posted when
            // no active parking is stored.
            Parking parking = databaseManager.getActiveParking();
            if (parking != null) {
                // la risposta arriva dopo onReceive: il sistema tiene vivo il processo fino a finish()
                final PendingResult pendingResult = goAsync();
                parkingInteractor.getParking(context, parking.getId(), new OnParkingReadyCallback.OnParkingReady() {
                    @Override
                    public void OnParkingSuccess(Parking parking) {
                        // Vehicle and zone are saved first and their ids copied into the parking
                        // before it is inserted, so the stored rows link up.
                        databaseManager.getDaoSession().insertOrReplace(parking.pickVehicle());
                        databaseManager.getDaoSession().insertOrReplace(parking.pickZone());

                        parking.setVehicleId(parking.pickVehicle().getId());
                        parking.setParkingZoneId(parking.pickZone().getId());

                        databaseManager.getDaoSession().insertOrReplace(parking);
                        notificationIntent.putExtra("com.posytron.atam.parking_id", parking.getId());
                        openIntent(context, dateMessage, contentMessage, notificationIntent);
                        // Must follow posting the notification, since it releases the broadcast
                        // held open by goAsync.
                        pendingResult.finish();
                    }

                    @Override
                    public void OnParkingServiceError(String errorMessage) {
                        // il promemoria arriva comunque, con la sosta salvata
                        notificationIntent.putExtra("com.posytron.atam.parking_id", parking.getId());
                        // parking here is the local one read before the request, as this callback
                        // has no parameter shadowing it.
                        openIntent(context, dateMessage, contentMessage, notificationIntent);
                        pendingResult.finish();
                    }
                });
            }
        } else if (notificationType != null && notificationType.equals("parking_subscription")) {
            // The alarm's date is the key to the stored subscription notification; if either
            // lookup fails, the tap opens the subscriptions list instead.
            ParkingSubscriptionNotification parkingSubscriptionNotification = DatabaseManager.getInstance(context).getParkingSubscriptionNotificationByDate(dateMessage);
            if (parkingSubscriptionNotification != null) {
                ParkingSubscription parkingSubscription = DatabaseManager.getInstance(context).getParkingSubscriptionById(parkingSubscriptionNotification.getParkingSubscriptionId());
                if (parkingSubscription != null) {
                    Intent openParkingIntent = new Intent(context, ParkingSubscriptionDetailActivity.class);
                    openParkingIntent.putExtra("com.posytron.atam.subscription", parkingSubscription.getId());
                    openIntent(context, dateMessage, contentMessage, openParkingIntent);
                } else {
                    Intent openParkingIntent = new Intent(context, ParkingSubscriptionsActivity.class);
                    openIntent(context, dateMessage, contentMessage, openParkingIntent);
                }
            } else {
                Intent openParkingIntent = new Intent(context, ParkingSubscriptionsActivity.class);
                openIntent(context, dateMessage, contentMessage, openParkingIntent);
            }
        } else {
            Intent openMainIntent = new Intent(context, MainActivity.class);
            // Reached for any type other than the two above, including none.
            openMainIntent.putExtra("com.posytron.atam.to.tickets", true);
            openIntent(context, dateMessage, contentMessage, openMainIntent);
        }
    } else {
            Intent intentNotification = new Intent(context, LocalNotificationReceiveActivity.class);
            intentNotification.putExtra("com.posytron.atam.notification_message", contentMessage);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentNotification);
        }
    }

    private void openIntent(Context context, int dateMessage, String contentMessage, Intent targetIntent) {
        // Placed first in the array so MainActivity sits beneath the target screen, and Back from
        // the target lands there.
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The alarm date is the request code, so alarms at different seconds get separate
        // PendingIntents; a second one for the same second reuses it, with FLAG_UPDATE_CURRENT
        // refreshing its extras.
        PendingIntent pIntent = PendingIntent.getActivities(context, dateMessage,
                new Intent[]{intent, targetIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; from there sound, vibration and lights come from the
        // channel, while the builder's setSound and setVibrate apply on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("default", "channel", importance);

            channel.setDescription("channel");
            channel.enableLights(true);
            channel.setLightColor(Color.argb(1, 1, 70, 95));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{500, 500});

            manager.createNotificationChannel(channel);

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(R.drawable.status_bar_notification_icon)
                .setColor(Color.argb(1, 1, 70, 95))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(contentMessage)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[] { 500, 500 })
                .setContentIntent(pIntent)
                .setAutoCancel(true);
        Notification notification = builder.build();
        // Fixed id 0, so each new notification replaces one still shown instead of stacking.
        manager.notify(0, notification);
    }
}
