/*
 * Drives NotificationExtenderReceiver with payloads built the way OneSignal's are, with the
 * process marked as foreground or cached, and follows each push to its result. A push without
 * extra data returns false and counts nothing. A push in front stores the news and starts
 * PushReceiveActivity, whose confirm opens the news detail; the news shows as a drawer badge until
 * it is read. A push behind posts a notification that opens the detail page. There, redirects and
 * windows without a link stay in the page, and after load a tapped link opens outside.
 */
package com.dalteria.viviscilla;

import static com.dalteria.viviscilla.TestSupport.app;
import static com.dalteria.viviscilla.TestSupport.confirm;
import static com.dalteria.viviscilla.TestSupport.message;
import static com.dalteria.viviscilla.TestSupport.nextDialog;
import static com.dalteria.viviscilla.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.NewsDetailActivity;
import com.dalteria.viviscilla.activity.PushReceiveActivity;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

import backend.BackendStub;

/** Una push di notizia consegnata al servizio come la consegna OneSignal, con l'app davanti o dietro. */
@RunWith(RobolectricTestRunner.class)
public class NotificationExtenderReceiverTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * Fixed title and body, with the given additional data. Returns the receiver's boolean answer.
     */
    private static boolean push(JSONObject additionalData) {
        OSNotificationReceivedResult received = new OSNotificationReceivedResult();
        received.payload = new OSNotificationPayload();
        received.payload.title = "Viviscilla";
        received.payload.body = "Nuova notizia";
        received.payload.additionalData = additionalData;
        return new NotificationExtenderReceiver().onNotificationProcessing(received);
    }

    /**
     * Uses the stub's push data for one news id and ignores the boolean result.
     */
    private static void push(long newsId) throws Exception {
        push(new JSONObject(BackendStub.state.pushData(newsId)));
    }

    /** Un reindirizzamento del server durante il caricamento della pagina. */
    private static WebResourceRequest redirectTo(String url) {
        // A GET request for the main frame, marked as a redirect with no user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void aPushWithoutNewsDataIsLeftToOneSignal() {
        TestSupport.appProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // With null additional data the receiver returns false and the news counter stays at zero.
        assertFalse(push((JSONObject) null));
        assertEquals(0, SharedPreference.getNewsCounter());
    }

    @Test
    public void aPushInFrontIsShownAndCountedInTheMenu() throws Exception {
        TestSupport.appProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The running main screen is kept in its controller so it can be paused and resumed later
        // to refresh the drawer.
        org.robolectric.android.controller.ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        push(2);

        // The push stored the news, and one row comes back.
        assertEquals(1, DatabaseManager.getInstance(app()).listNews("").size());
        // With the app in front, the next started activity is PushReceiveActivity.
        Intent shown = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(PushReceiveActivity.class.getName(), shown.getComponent().getClassName());
        PushReceiveActivity activity = Robolectric.buildActivity(PushReceiveActivity.class, shown).setup().get();
        Dialog dialog = nextDialog(null);
        // The dialog shows the push body. Confirming it starts the news detail.
        assertEquals("Nuova notizia", message(dialog));
        confirm(dialog);
        Intent detail = nextStarted(activity);
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The category title arrives as an extra, and for news 2 it is Eventi.
        assertEquals("Eventi", detail.getStringExtra("com.posytron.atam.news.maintitle"));

        // tornati alla schermata principale, il menu laterale conta la notizia nuova
        MainActivity main = running.pause().resume().get();
        // Idling the main looper lets work posted by the resume finish before the drawer is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ViewGroup drawer = main.findViewById(R.id.drawerList);
        String badge = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(main.getString(R.string.news_menu))) {
                TextView b = row.findViewById(R.id.badge);
                // A hidden badge is recorded as null, so only a visible count can match.
                badge = b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
            }
        }
        // One unread pushed news shows as 1.
        assertEquals("1", badge);

        // letta la notizia il contatore torna a zero e il badge sparisce
        Robolectric.buildActivity(NewsDetailActivity.class, detail).setup();
        running.pause().resume();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // Every row's badge is hidden, not only the news row's.
            assertTrue(drawer.getChildAt(i).findViewById(R.id.badge).getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void aPushBehindPostsANotificationThatOpensTheNews() throws Exception {
        // Cached importance puts the app behind, and the push becomes a posted notification.
        TestSupport.appProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push(2);

        // The notification is posted under the news id, 2.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        // The second intent saved in the content PendingIntent is the detail screen.
        Intent opened = shadowOf(n.contentIntent).getSavedIntents()[1];
        assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());

        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
        WebView web = detail.findViewById(R.id.web_view);
        // The page is checked only by its path suffix, so the host does not matter.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/news/2"));
        // la pagina che apre una finestra senza link sotto il tocco, o che il server reindirizza, resta qui
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, Message.obtain()));
        // A main-frame redirect to the same news page is not overridden, and the WebView keeps
        // loading it.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectTo("https://localhost:8089/news/2")));
        // fino alla API 23 lo stesso reindirizzamento arriva con il solo indirizzo
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8089/news/2"));
        // None of the three checks started another activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(SharedPreference.getNewsRead().contains(2L));
        // Opening the page marked news 2 as read and set the new-news counter back to zero.
        assertEquals(0, SharedPreference.getNewsCounter());
        // a pagina caricata, un link toccato si apre fuori
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // After onPageFinished, loading another news URL is overridden, returning true, and it
        // goes to a started activity whose data is exactly that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8089/news/3"));
        assertEquals("https://localhost:8089/news/3", nextStarted(detail).getDataString());
    }
}
