/*
 * Shows the shop page passed in the launch intent inside a WebView and steers every navigation
 * through one handler, handleUrl. That handler logs analytics, hides the up arrow on paypal.com
 * pages and intercepts the custom my-wallet link. When online, that link downloads the wallet and
 * merges it with the stored wallets through a chained greenDAO async session before opening
 * MainActivity. One progress dialog field is shared by the first page load and the wallet
 * download. The up button and the back key both refuse to leave the screen while a paypal.com page
 * is showing.
 */
package com.dalteria.viviscilla.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalteria.viviscilla.DTO.MyWalletResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Wallet;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;

import retrofit2.Call;
import retrofit2.Response;

public class PurchaseActivity extends AppCompatActivity {

    /**
     * Main shop view: pages opened from popup windows are loaded here too, so every page shows in
     * this one view.
     */
    WebView webView;
    /**
     * Set only from the shop-URL extra in getDataFromExtras; it stays null when the intent lacks
     * that extra.
     */
    String url;
    private DatabaseManager databaseManager;
    /**
     * Shared by the first page load and getMyWallet; each path dismisses whatever dialog the field
     * holds at that moment.
     */
    ProgressDialog progress;

    /**
     * onResume to track screen analytics
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this, getString(R.string.purchase_tracker));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        databaseManager = DatabaseManager.getInstance(this);
        getDataFromExtras();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        TextView title = findViewById(R.id.main_title);
        title.setText(getString(R.string.title_activity_purchase));
        webView = findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        // Both settings are applied before loadUrl, so the first page already runs with JavaScript
        // and DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // The last argument makes the dialog cancelable, so the user can close it; otherwise
        // onPageFinished dismisses it.
        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);
        final WebSettings webSettings = webView.getSettings();
        // With multiple windows supported, pages that ask for a new window reach onCreateWindow
        // below instead of loading in place.
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                // The new view is never added to a layout.
                view = new WebView(getApplicationContext());
                // la finestra nuova non si mostra: le sue pagine si aprono nella web view del negozio
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popup, String url) {
                        webView.loadUrl(url);
                        return true;
                    }
                });

                // Handing the view to the transport and sending the message completes the window
                // creation the page asked for; returning true reports that a window was made.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }
        });
        // Both shouldOverrideUrlLoading overloads, the older string one and the request one,
        // funnel into handleUrl, so the rules behave the same on every API level.
        webView.setWebViewClient(new WebViewClient() {

             @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 return handleUrl(view, url);
             }

             @TargetApi(Build.VERSION_CODES.LOLLIPOP)
             @Override
             public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                 return handleUrl(view, request.getUrl().toString());
             }

             // Always returns true, so the WebView never navigates by itself: ordinary URLs are
             // loaded again through loadUrl and the my-wallet link is consumed without loading.
             private boolean handleUrl(WebView view, String url) {
                 // for greatest compatibiity check for null and to lower case
                 if (view.getUrl() != null && view.getUrl().toLowerCase().equals(getString(R.string.shop_url) + "/checkout/")) {
                     AnalyticsUtils.logAnalyticsEvent(PurchaseActivity.this, "shop", "cart", "cart");
                 }
                 // While a paypal.com page is loading, the up icon becomes transparent. This
                 // matches onOptionsItemSelected and onBackPressed, which refuse to leave during
                 // payment.
                 if(url.toLowerCase().contains("paypal.com")){
                     getSupportActionBar().setHomeAsUpIndicator(android.R.color.transparent);
                 }else{
                     getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                 }
                 // The custom link is matched case-insensitively. Offline, the wallet download is
                 // skipped and MainActivity opens directly on its tickets section.
                 if (url.toLowerCase().startsWith("atam://my-wallet")) {
                     if (Connectivity.isOnline(PurchaseActivity.this)) {
                         getMyWallet();
                     } else {
                         Intent intent = new Intent(PurchaseActivity.this, MainActivity.class);
                         intent.putExtra("com.posytron.atam.to.tickets", true);
                         // CLEAR_TOP removes the activities above an existing MainActivity, this
                         // one included, instead of stacking a new copy on top.
                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                         startActivity(intent);
                     }
                 } else {
                     webView.loadUrl(url);
                 }
                 return true;
             }

            // Runs for every finished page. Dismissing a dialog that is already gone or detached
            // is caught and ignored, so later pages do nothing here.
            public void onPageFinished(WebView view, String url) {
                try {
                    progress.dismiss();
                } catch (Exception e) {

                }
            }

         });
    }

    /**
     * Downloads the wallet, stores it and opens the application in the my-wallet page
     */

    private void getMyWallet() {
        // Replaces the progress field, so the callbacks below dismiss this dialog rather than the
        // page-load one.
        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);
        ApiService myWalletService = ServiceGenerator.createService(ApiService.class);
        Call<MyWalletResponse> showWalletResponseCall = myWalletService.getMyWallet();
        showWalletResponseCall.enqueue(new retrofit2.Callback<MyWalletResponse>() {
            @Override
            public void onResponse(Call<MyWalletResponse> call, Response<MyWalletResponse> response) {
                if (response.isSuccessful()) {
                    // A successful reply with null data only closes the dialog; the user stays on
                    // the shop page.
                    if(response.body().getData()!=null) {
                        final List<Long> walletIds = new ArrayList<>();
                        final List<Wallet> wallets = new ArrayList<>();
                        for (Wallet wallet : response.body().getData()) {
                            walletIds.add(wallet.getId());
                            // Each wallet stores its ticket separately and keeps only the ticket
                            // id, so the ticket rows are written before the wallets.
                            wallet.setTicketId(wallet.pickTicket().getId());
                            databaseManager.insertOrUpdateTicket(wallet.pickTicket());
                            wallets.add(wallet);
                        }

                        // One session runs two steps in order: loadAll reads the stored wallets,
                        // then its listener merges them and starts the write.
                        final AsyncSession asyncSession = databaseManager.getDaoSession().startAsyncSession();
                        asyncSession.setListener(new AsyncOperationListener() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                // The local fields of a stored wallet with the same id win over
                                // the downloaded copy. For example, if the stored status equals
                                // the expired string, the download's status is overwritten.
                                // Suspension time, revalidation time and QR code are copied back
                                // in every case.
                                List<Wallet> storedWallets = (List<Wallet>) operation.getResult();
                                for (Wallet wallet : wallets) {
                                    for (Wallet storedWallet : storedWallets) {
                                        if (storedWallet.getId().equals(wallet.getId())) {
                                            if (storedWallet.getStatus().equals(getString(R.string.expired))) {
                                                wallet.setStatus(storedWallet.getStatus());
                                            }
                                            wallet.setSuspended_at(storedWallet.getSuspended_at());
                                            wallet.setRevalidated_at(storedWallet.getRevalidated_at());
                                            wallet.setQr_code(storedWallet.getQr_code());
                                        }
                                    }
                                }
                                // The listener is swapped before insertOrReplaceInTx starts, so
                                // the next completion reported is the write and not another
                                // loadAll.
                                asyncSession.setListener(new AsyncOperationListener() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        progress.dismiss();
                                        // Runs only after the wallets are written, and is passed
                                        // the ids of every downloaded wallet.
                                        databaseManager.removeTicket(walletIds);
                                        Intent intent = new Intent(PurchaseActivity.this, MainActivity.class);
                                        intent.putExtra("com.posytron.atam.to.tickets", true);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                                asyncSession.insertOrReplaceInTx(Wallet.class, wallets);
                            }
                        });
                        // Starts the chain; nothing is merged or written until this load
                        // completes.
                        asyncSession.loadAll(Wallet.class);
                    }else{
                        progress.dismiss();

                    }
                } else {
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(Call<MyWalletResponse> call, Throwable t) {
                progress.dismiss();
            }
        });
    }

    /**
     * Manage the back press behavior
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            trackBack();
            // On a paypal.com page the up button is consumed without finishing. A null URL still
            // closes the screen.
            if(webView.getUrl() == null || !webView.getUrl().toLowerCase().contains("paypal.com")){
                this.finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method used to retrieve data from bundle
     */
    private void getDataFromExtras() {
        // Missing extras or a missing key leave url null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.posytron.atam.shop.url")) {
                url = extras.getString("com.posytron.atam.shop.url");
            }
        }

    }

    /**
     * Manage the back button and the paypal pages
     */
    @Override
    public void onBackPressed() {
        trackBack();
        // The empty branch swallows the back key while a paypal.com page is showing; trackBack has
        // already run either way.
        if(webView.getUrl() != null && webView.getUrl().toLowerCase().contains("paypal.com")){
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Track back button
     */
    private void trackBack() {
        // Checks run from most to least specific. A URL under shop_url +
        // "/checkout/order-received" also contains "/checkout", so testing order-received first
        // keeps it from being logged as cartBack.
        if (webView.getUrl() == null) {
            return;
        }
        if (webView.getUrl().toLowerCase().equals(getString(R.string.shop_url))) {
            AnalyticsUtils.logAnalyticsEvent(this, "shop", "catalogBack", "catalogBack");
        } else if (webView.getUrl().toLowerCase().contains(getString(R.string.shop_url) + "/checkout/order-received")) {
            AnalyticsUtils.logAnalyticsEvent(this, "shop", "orderFinalized", "thankYouPage");
        } else if (webView.getUrl().toLowerCase().contains(getString(R.string.shop_url) + "/checkout")) {
            AnalyticsUtils.logAnalyticsEvent(this, "shop", "cartBack", "cartBack");
        }
    }

}
