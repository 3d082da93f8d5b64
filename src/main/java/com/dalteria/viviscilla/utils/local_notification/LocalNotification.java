/*
 * Registers one exact wake-up alarm per ScheduleNotification not yet past, each delivered to
 * AlarmReceiver with its message, time and optional type, and cancels an alarm by the id it was
 * scheduled under.
 */
package com.dalteria.viviscilla.utils.local_notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalteria.viviscilla.model.ScheduleNotification;

import java.util.List;

public class LocalNotification {

    public static void scheduledNotification(Context context, List<ScheduleNotification> scheduleNotifications) {
        // Times are epoch seconds; an entry earlier than now is skipped, one equal to now is still
        // set.
        Long currentTime = System.currentTimeMillis() / 1000L;
        for (ScheduleNotification scheduleNotification : scheduleNotifications) {
            if (scheduleNotification.getDate() < currentTime) {
                continue;
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code is the identificator, or the date when that is zero; reusing an id
            // replaces the earlier alarm, since FLAG_CANCEL_CURRENT drops the old PendingIntent.
            long id = scheduleNotification.getIdentificator() != 0 ? scheduleNotification.getIdentificator() : scheduleNotification.getDate();
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);
            notificationIntent.putExtra("com.posytron.atam.notification_date", (int) scheduleNotification.getDate());
            notificationIntent.putExtra("com.posytron.atam.notification_message", scheduleNotification.getMessage());
            if (scheduleNotification.getType() != null) {
                notificationIntent.putExtra("com.posytron.atam.notification_type", scheduleNotification.getType());
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduleNotification.getDate() * 1000L, pendingIntent);
        }
    }

    public static void cancelNotification(Context context, long id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same target and request code as scheduling; extras are left out because they play no
        // part in matching PendingIntents.
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
