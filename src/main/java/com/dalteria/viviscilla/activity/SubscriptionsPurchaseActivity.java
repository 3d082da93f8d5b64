package com.dalteria.viviscilla.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.services.parkingSubscriptions.get.OnSubscriptionsReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.parkingSubscriptions.get.SubscriptionsInteractor;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import com.dalteria.viviscilla.dao.ParkingSubscriptionNotification;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.model.ScheduleNotification;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.local_notification.LocalNotification;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

public class SubscriptionsPurchaseActivity extends AppCompatActivity {

    /**
     * Loading dialog. getMySubscriptionsFromApi reassigns it, so the API success callback
     * dismisses the dialog shown last.
     */
    ProgressDialog progress;
    /**
     * Starting shop URL, read from the intent extras by getDataFromExtras; it stays null if that
     * extra is missing.
     */
    String url;
    WebView webView;
    private DatabaseManager databaseManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);
        // Must run before loadUrl below, which reads url.
        getDataFromExtras();
        databaseManager = DatabaseManager.getInstance(this);
        // Read once here. handleUrl checks both lists to tell whether the user has any vehicle at
        // all, active or archived.
        final List<Vehicles> VehicleList = databaseManager.getActiveVehicles();
        final List<Vehicles> ArchivedVehicleList = databaseManager.getArchivedVehicles();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        TextView title = findViewById(R.id.main_title);
        title.setText(getString(R.string.title_activity_purchase));

        webView = findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        // Indeterminate, cancelable dialog. onPageFinished dismisses it once a page finishes
        // loading.
        progress = ProgressDialog.show(SubscriptionsPurchaseActivity.this, getString(R.string.app_name), getString(R.string.loading), true, true);

        // Without multiple-window support the WebView does not call onCreateWindow when a page
        // asks for a new window.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The popup gets a fresh WebView that is never added to the layout. Handing it
                // back through the transport message lets the page's window request complete.
                WebView newWebView = new WebView(getApplicationContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }

        });

        // Both shouldOverrideUrlLoading variants go through handleUrl, so either platform callback
        // gets the same routing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request)
            {
                return handleUrl(view, request.getUrl().toString());
            }

            // Always returns true, so the WebView never navigates on its own. The URL is loaded
            // explicitly, diverted to another activity, or consumed as the app link.
            private boolean handleUrl(WebView view, String url) {

                if (view.getUrl() != null && view.getUrl().toLowerCase().equals(getString(R.string.shop_url) + "/checkout/")) {
                    AnalyticsUtils.logAnalyticsEvent(SubscriptionsPurchaseActivity.this, "parkingSubscriptionShop", "cart", "cart");
                }

                if (url.toLowerCase().contains("/prodotto")) {
                    // Logs the last path segment of the page currently shown, not of the target
                    // URL. For a current page ending in /prodotto/mensile the label is mensile; a
                    // URL ending in a slash gives an empty label.
                    AnalyticsUtils.logAnalyticsEvent(SubscriptionsPurchaseActivity.this, "parkingSubscriptionShop", "productDetail",  view.getUrl().toLowerCase().substring(view.getUrl().toLowerCase().lastIndexOf("/") + 1));
                }

                // Hiding the up arrow here pairs with onOptionsItemSelected and onBackPressed,
                // which also refuse to leave while the current URL contains paypal.com. Any other
                // URL restores the arrow.
                if (url.toLowerCase().contains("paypal.com")) {
                    getSupportActionBar().setHomeAsUpIndicator(android.R.color.transparent);
                }
                else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                }

                // A product can't be bought without a vehicle, so ask the user to add one first
                if (url.toLowerCase().contains("/prodotto") && VehicleList.size() <= 0 && ArchivedVehicleList.size() <= 0) {
                    // Passes the calling class name and the product URL as extras. Returning true
                    // right after means the product page itself is not loaded.
                    Intent intent = new Intent(SubscriptionsPurchaseActivity.this, NewVehicleActivity.class);
                    intent.putExtra("com.posytron.atam.calling.activity", getClass().getName());
                    intent.putExtra("com.posytron.atam.shop.url", url);
                    startActivity(intent);
                    return true;
                }

                // The app link never reaches the WebView. Online it triggers a refresh from the
                // API; offline it opens the subscriptions list directly with CLEAR_TOP.
                if (url.toLowerCase().startsWith("atam://my-parking-subscriptions")) {

                    if (Connectivity.isOnline(SubscriptionsPurchaseActivity.this)) {
                        getMySubscriptionsFromApi();
                    } else {
                        Intent intent = new Intent(SubscriptionsPurchaseActivity.this, ParkingSubscriptionsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                else {
                    webView.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any failure while dismissing is ignored, so finishing a page cannot crash the
                // activity. This runs after every page, not only the first.
                try {
                    progress.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                trackBack();
                // The event is consumed either way. On a page containing paypal.com the activity
                // simply stays open.
                if (webView.getUrl() == null || !webView.getUrl().toLowerCase().contains("paypal.com")) {
                    finish();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves url unchanged when there are no extras or the shop URL key is absent.
     */
    private void getDataFromExtras() {
        Bundle intentBundleExtras = this.getIntent().getExtras();
        if (intentBundleExtras != null) {
            if (intentBundleExtras.containsKey("com.posytron.atam.shop.url")) {
                url = intentBundleExtras.getString("com.posytron.atam.shop.url");
            }
        }
    }

    @Override
    public void onBackPressed() {
        trackBack();
        // The empty branch swallows the press, so back does nothing during payment; trackBack has
        // already logged before this check.
        if (webView.getUrl() != null && webView.getUrl().toLowerCase().contains("paypal.com")) {
            // Leaving is blocked while on the PayPal page
        }
        else
            super.onBackPressed();
    }

    /**
     * Logs one event chosen from the current page URL, and nothing on other pages. The
     * order-received test must come before the broader /checkout test, because that URL also
     * contains /checkout and would otherwise be logged as cartBack.
     */
    private void trackBack() {
        if (webView.getUrl() == null) {
            return; // nessuna pagina ancora
        }
        if (webView.getUrl().toLowerCase().equals(getString(R.string.shop_url) + "categoria-prodotto/abbonamenti-sosta/")) {
            AnalyticsUtils.logAnalyticsEvent(this, "parkingSubscriptionShop", "catalogBack", "catalogBack");
        }
        else if (webView.getUrl().toLowerCase().contains(getString(R.string.shop_url) + "/checkout/order-received")) {
            AnalyticsUtils.logAnalyticsEvent(this, "parkingSubscriptionShop", "orderFinalized", "thankYouPage");
        }
        else if (webView.getUrl().toLowerCase().contains(getString(R.string.shop_url) + "/checkout")) {
            AnalyticsUtils.logAnalyticsEvent(this, "parkingSubscriptionShop", "cartBack", "cartBack");
        }
    }

    private void getMySubscriptionsFromApi() {

        // Reassigns progress, so the success callback below dismisses this new dialog.
        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);

        SubscriptionsInteractor subscriptionsInteractor = new SubscriptionsInteractor();
        subscriptionsInteractor.getSubscriptions(this, new OnSubscriptionsReadyCallback.OnSubscriptionsReady() {

            @Override
            public void OnSubscriptionsSuccess(List<ParkingSubscription> subscriptions) {
                progress.dismiss();
                Boolean active;
                // All stored subscriptions are removed synchronously before the fresh list is
                // written, so subscriptions missing from the response do not survive the refresh.
                databaseManager.getDaoSession().deleteAll(ParkingSubscription.class);
                for (ParkingSubscription s : subscriptions) {
                    // Each vehicle is upserted and its id stamped on the subscription. With
                    // several vehicles, the subscription keeps the id of the last one.
                    for (Vehicles v : s.getVehicles()){
                        s.setVehicleId(v.getId());
                        databaseManager.getDaoSession().insertOrReplace(v);
                    }
                    for (ParkingSubscriptionNotification n : s.getSchedule_notifications()) {
                        n.setParkingSubscriptionId(s.getId());
                        // Looks up the stored notification with the same id to carry its active
                        // flag over. A missing row or a null flag gives false.
                        ParkingSubscriptionNotification oldProductPrice = databaseManager.getDaoSession().getParkingSubscriptionNotificationDao().load(n.getNotification_id());
                        if (oldProductPrice != null && oldProductPrice.getActive() != null)
                            active = oldProductPrice.getActive();
                        else
                            active = false;

                        n.setActive(active);
                        // The shared-preference list holds every notification id already seen.
                        // Each notification is therefore forced active and scheduled locally only
                        // the first time it arrives; later refreshes keep the stored flag.
                        if (!SharedPreference.getNotifications().contains(n.getNotification_id())) {
                            SharedPreference.addNotification(n.getNotification_id());
                            n.setActive(true);

                            List<ScheduleNotification> scheduleNotificationList = new ArrayList<>();
                            // Passes the notification date as both of the first two arguments,
                            // tagged parking_subscription.
                            scheduleNotificationList.add(new ScheduleNotification(n.getDate(), n.getDate(), n.getMessage(), "parking_subscription"));
                            LocalNotification.scheduledNotification(SubscriptionsPurchaseActivity.this, scheduleNotificationList);
                        }
                        databaseManager.getDaoSession().insertOrReplace(n);
                    }
                }

                // Subscriptions are written in one asynchronous transaction. The completion
                // callback can run off the main thread, hence runOnUiThread before starting the
                // activity.
                AsyncSession asyncSession = databaseManager.getDaoSession().startAsyncSession();
                asyncSession.setListener(new AsyncOperationListener() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SubscriptionsPurchaseActivity.this, ParkingSubscriptionsActivity.class);

                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }
                });
                asyncSession.insertOrReplaceInTx(ParkingSubscription.class, subscriptions);
            }

            @Override
            public void OnSubscriptionsServiceError(String message) {
                progress.dismiss();
                Intent intent = new Intent(SubscriptionsPurchaseActivity.this, ParkingSubscriptionsActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }
}
