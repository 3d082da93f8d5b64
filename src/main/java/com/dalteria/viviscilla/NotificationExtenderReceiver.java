/*
 * Handles incoming OneSignal pushes whose payload carries extra data describing a news item.
 * onNotificationProcessing maps that data to a PushNotification and stores the news with its
 * categories through the shared DatabaseManager. Depending on AlarmReceiver.isBackgroundRunning(),
 * it then either posts its own system notification via generateNotification or opens
 * PushReceiveActivity. News and badge counters live in SharedPreference.
 */
package com.dalteria.viviscilla;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.NewsDetailActivity;
import com.dalteria.viviscilla.activity.PushReceiveActivity;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Category;
import com.dalteria.viviscilla.dao.News;
import com.dalteria.viviscilla.dao.NewsCategory;
import com.dalteria.viviscilla.model.NewsWithCategories;
import com.dalteria.viviscilla.model.PushNotification;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.local_notification.AlarmReceiver;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class NotificationExtenderReceiver extends NotificationExtenderService {
    /**
     * Set for each push before insertNews runs, and read by it.
     */
    PushNotification pushNotification = null;
    DatabaseManager databaseManager;
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        JSONObject data = notification.payload.additionalData;
        if (data == null) {
            return false; // non è una notizia: OneSignal mostra la notifica così com'è
        }
        Gson gson = new Gson();
        // The extra-data JSON is mapped onto PushNotification by field name; title and body are
        // not in that data, so they are copied from the payload.
        pushNotification = gson.fromJson(data.toString(), PushNotification.class);
        pushNotification.setTitle(notification.payload.title);
        pushNotification.setBody(notification.payload.body);
        if(pushNotification!=null){
            // The counter and stored rows are updated before any display choice, so the news is
            // saved even when nothing is shown.
            SharedPreference.updateNewsCounter();
            insertNews();
            if(AlarmReceiver.isBackgroundRunning()) {
                final NewsWithCategories news = pushNotification.getNewsDetail();
                /* check if this news has categories before add badge */
                if(news.getCategories()!=null && news.getCategories().size()>0) {
                    // The badge is set to the value SharedPreference.updateBadgeCounter() returns.
                    // A news without categories gets no badge and no system notification in this
                    // branch.
                    ShortcutBadger.applyCount(ScillaApplication.getAppContext(), SharedPreference.updateBadgeCounter());
                    generateNotification(ScillaApplication.getAppContext(), pushNotification);
                }
            }else{
                Intent intent = new Intent(ScillaApplication.getAppContext(), PushReceiveActivity.class);
                // The whole notification is serialized back to JSON for the activity; NEW_TASK is
                // needed because the start comes from an application context, not an activity.
                intent.putExtra("com.posytron.atam.notification.object", gson.toJson(pushNotification));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ScillaApplication.getAppContext().startActivity(intent);
            }
        }
        // True for every push with data, so OneSignal never displays these itself; pushes without
        // data returned false above.
        return true;
    }

    public  static void generateNotification(Context parentContext, PushNotification pushNotification){
        NewsWithCategories news = pushNotification.getNewsDetail();
        // The news id cast to int is both the PendingIntent request code and the notification id.
        // Each news gets its own tap target, and a second push for the same news replaces the
        // earlier notification, with FLAG_UPDATE_CURRENT refreshing the extras.
        int id = (int) news.getId();
        Intent newsDetailsIntent = new Intent(parentContext, NewsDetailActivity.class);
        newsDetailsIntent.putExtra("com.posytron.atam.news.id", news.getId());
        newsDetailsIntent.putExtra("com.posytron.atam.news.url", news.getUrl());
        // The detail screen title is the first category's name, or an empty string when the news
        // has none.
        if(news.getCategories()!=null && news.getCategories().size()>0) {
            newsDetailsIntent.putExtra("com.posytron.atam.news.maintitle", news.getCategories().get(0).getName());
        }else{
            newsDetailsIntent.putExtra("com.posytron.atam.news.maintitle", "");
        }

        Intent mainIntent = new Intent(parentContext, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getActivities builds a back stack: a tap opens NewsDetailActivity on top of
        // MainActivity, so Back lands on the main screen.
        PendingIntent contentIntent = PendingIntent.getActivities(parentContext, id, new Intent[]{mainIntent, newsDetailsIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        final String CHANNEL_ID = "default";
        String channelName = "channel";
        NotificationManager mNotificationManager = (NotificationManager) parentContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; creating the same channel id on each call is
        // allowed. On those versions sound, vibration and importance come from the channel rather
        // than the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelName);
            channel.enableLights(true);
            channel.setLightColor(Color.argb(1, 1, 70, 95));
            channel.enableVibration(true);
            // Read as 500 ms off, then 500 ms on.
            long[] vibrationPattern = {500, 500};
            channel.setVibrationPattern(vibrationPattern);
            mNotificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(parentContext,CHANNEL_ID);

        notificationBuilder.setSmallIcon(R.drawable.status_bar_notification_icon)
                .setColor(Color.argb(1, 1, 70, 95))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(parentContext.getString(R.string.app_name))
                .setContentText(pushNotification.getBody())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500, 500})
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                ;
        mNotificationManager.notify(id, notificationBuilder.build());
    }

    private void insertNews(){
        // Writes go through the manager's current session after opening it writable; unlike the
        // manager's own methods, the session is not cleared afterwards.
        databaseManager = DatabaseManager.getInstance(ScillaApplication.getAppContext());
        NewsWithCategories nwc = pushNotification.getNewsDetail();
        News n = new News(nwc.getId(), nwc.getUrl(), nwc.getTitle(), nwc.getDate(), nwc.getStatus());
        databaseManager.openWritableDb();
        databaseManager.getDaoSession().insertOrReplace(n);
        if(nwc.getCategories()!=null && nwc.getCategories().size()>0) {
            for (Category category : nwc.getCategories()) {
                // Each category is copied into a fresh entity and upserted by id, so an already
                // stored category takes the push's name, slug, priority and mute flag.
                Category c = new Category(category.getId(), category.getName(), category.getSlug(), category.getPriority(), category.getCanBeMuted());
                databaseManager.getDaoSession().insertOrReplace(c);
                // Link row tying this news id to the category id; its first value is null.
                NewsCategory nc = new NewsCategory(null, n.getId(), category.getId());
                databaseManager.getDaoSession().insertOrReplace(nc);
            }
        }
        // The news id is recorded as new only after all rows are written.
        SharedPreference.addNewsNew(n.getId());

    }
}
