/*
 * Shows a news page in a WebView together with one advertisement slot. onCreate reads the title,
 * URL and news id from the intent extras and marks news as viewed in shared preferences. It then
 * loads the page behind a progress dialog that the WebViewClient dismisses when loading ends.
 * Tapped links go through handleUrl, which hands mail, phone, PDF and web links to other apps;
 * new-window requests also open externally. Each onResume starts a location tracker and requests
 * an ad for this screen, and the answer arrives in onAdvSuccess or onAdvServiceError, which decide
 * which ad view is visible.
 */
package com.dalteria.viviscilla.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.model.Adv;
import com.dalteria.viviscilla.utils.AdsUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;

public class NewsDetailActivity extends AppCompatActivity implements OnAdvReadyCallback.OnAdvReady {

    private AdView adView;
    private UnifiedNativeAdView unifiedNativeAdView;
    ImageView banner;

    private AdvInteractor advInteractorImpl;
    LocationTracker locationTracker;

    WebView webView;
    String url;
    String title;
    ProgressDialog progress;
    /**
     * Set by onPageFinished and never reset; only the older shouldOverrideUrlLoading overload
     * reads it.
     */
    boolean pageFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        //Set news from DB as viewed.
        SharedPreference.cleanNewsNew();
        // The viewed state is cleared before getDataFromExtras, which then records the current
        // news id.
        SharedPreference.resetNewsCounter();

        getDataFromExtras();

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);// set drawable icon

        ((TextView) findViewById(R.id.main_title)).setText(title);

        banner = findViewById(R.id.banner);
        adView = findViewById(R.id.adView);
        unifiedNativeAdView = findViewById(R.id.native_ad_view);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);

        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);

        // With multiple windows enabled, target-blank links and window.open reach onCreateWindow
        // instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                // open the link target in an external app instead of a new window
                WebView.HitTestResult result = view.getHitTestResult();
                // getExtra gives the URL of the link under the last touch. Returning false tells
                // the WebView no window was created, while the link itself opens through an
                // ACTION_VIEW intent.
                String data = result.getExtra();
                if (data == null) {
                    return false; // nessun link sotto il tocco
                }
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(data));
                context.startActivity(browserIntent);
                return false;
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                pageFinished = true;
                // Any exception thrown while dismissing the dialog is ignored.
                try {
                    progress.dismiss();
                } catch (Exception e) {}
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // fino alla API 23 arriva qui anche un reindirizzamento del server, prima della fine
                // del caricamento: resta nella pagina
                return pageFinished && handleUrl(url);
            }

            // Newer API levels report redirects directly. A redirect returns false, so the WebView
            // follows it in place, and other navigations go to handleUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // un reindirizzamento del server resta nella pagina
                return !request.isRedirect() && handleUrl(request.getUrl().toString());
            }
        });
    }


    /**
     * Returns true when the URL was handed to another app, which tells the WebView not to load it;
     * false lets the WebView load it in place. Because every http and https link is sent out, only
     * other schemes stay inside the view. For mailto links only the recipient is kept in the
     * SENDTO intent.
     */
    private boolean handleUrl(String url) {
        if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            Intent i = newEmailIntent(this, mt.getTo());
            startActivity(i);
            return true;
        }
        if (url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            return true;
        }
        if(url.endsWith(".pdf")){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        if((url.startsWith("http://")) || (url.startsWith("https://")) ){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        return false;
    }

    public Intent newEmailIntent(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", address, null));
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each value is read only when its key is present, so missing extras leave title and url null.
     * A present news id is recorded through addNews.
     */
    private void getDataFromExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras==null)return;
        if(extras.containsKey("com.posytron.atam.news.maintitle"))title = extras.getString("com.posytron.atam.news.maintitle");
        if(extras.containsKey("com.posytron.atam.news.url"))url = extras.getString("com.posytron.atam.news.url");
        if(extras.containsKey("com.posytron.atam.news.id"))SharedPreference.addNews(extras.getLong("com.posytron.atam.news.id"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(this,getString(R.string.news_detail_tracker));

        // A new tracker and interactor are created on every resume, so the ad is requested again
        // each time the screen returns, using the coordinates known at that moment. onPause stops
        // this tracker.
        locationTracker = new LocationTracker(NewsDetailActivity.this);

        //advertising
        advInteractorImpl = new AdvInteractor();
        advInteractorImpl.getAdv(NewsDetailActivity.this,getString(R.string.news_detail_tracker),locationTracker.getLatitude(),locationTracker.getLongitude());

    }

    @Override
    protected void onPause() {
        super.onPause();
        locationTracker.stopUsingTracker();
    }

    @Override
    public void onAdvSuccess(final Adv adv) {
        // Results that arrive after the screen started closing are dropped. The typology string
        // picks a branch: "nativeAdmob", "admob", or anything else for the app's own banner. Each
        // branch hides the other ad views.
        if(isFinishing())
            return;
        AnalyticsUtils.logAnalyticsEvent(this,"adv", "view", "newsDetailAdvView/"+adv.getId());
        if(adv.getTypology().equals("nativeAdmob")){
            webView.setPadding(0,0,0,0);
            banner.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);

            // When the native ad arrives it fills the native view, unless the activity is
            // finishing, in which case the view is destroyed. The empty failure listener leaves
            // the native view as it was.
            AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.ad_native_unit_id));
            builder.forUnifiedNativeAd(
                    new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                            if (isFinishing()) {
                                unifiedNativeAdView.destroy();
                                return;
                            }
                                unifiedNativeAdView.setVisibility(View.VISIBLE);
                            AdsUtils.populateNativeAdView(unifiedNativeAdView,unifiedNativeAd);
                        }

                    });
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
        else if(adv.getTypology().equals("admob")){
            unifiedNativeAdView.setVisibility(View.GONE);
            banner.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
        }
        else {
            webView.setPadding(0,0,0,0);
            unifiedNativeAdView.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);

            // Glide loads the remote banner image, falling back to the placeholder on error.
            Glide.with(this).load(adv.getBannerImageUrl()).error(R.drawable.ads_placeholder).into(banner);
            banner.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(adv.getBannerLink())) {
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Connectivity.isOnline(ScillaApplication.getAppContext())){
                            AnalyticsUtils.logAnalyticsEvent(NewsDetailActivity.this,"adv", "view", "newsDetailAdvClick/"+adv.getId());
                            // A click first goes to the server tracking endpoint with the ad id,
                            // the URI-encoded target link as redirectTo, and the device Android
                            // ID. It opens in a Custom Tab with a white toolbar and a share item,
                            // and the fallback opens the same URI with a plain ACTION_VIEW intent.
                            String uri = getString(R.string.server_url)+String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s",adv.getId(),Uri.encode(adv.getBannerLink()),Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(ContextCompat.getColor(NewsDetailActivity.this, R.color.white));
                            builder.addDefaultShareMenuItem();
                            CustomTabsIntent customTabsIntent = builder.build();
                            CustomTabActivityHelper.openCustomTab(NewsDetailActivity.this, customTabsIntent, Uri.parse(uri),
                                    new CustomTabActivityHelper.CustomTabFallback() {
                                        @Override
                                        public void openUri(Activity activity, Uri uri) {
                                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                            activity.startActivity(i);
                                        }
                                    });
                        }else Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Ads are requested again on every resume, so clearing the listener stops a banner
                // without a link from keeping the previous ad's click action.
                banner.setOnClickListener(null);
            }

        }

    }

    @Override
    public void onAdvServiceError(String error) {
        // On a service error the banner slot stays visible and shows the placeholder image.
        banner.setVisibility(View.VISIBLE);
        banner.setImageResource(R.drawable.ads_placeholder);
    }

}
