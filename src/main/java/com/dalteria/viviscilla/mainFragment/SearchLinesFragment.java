/*
 * Shows the line search page from the server in a WebView, sends it to the native ride detail
 * screen when the user picks a timetable link, and fills an ad slot below it. Links containing
 * "line-timetables" are caught in handleUrl, which reads the route and pole code from the URL,
 * fetches the next transits over Retrofit and opens RideDetailActivity with the matching Pole from
 * the local database. After each page load the drawer toggle switches between hamburger and back
 * arrow, based on the WebView's history. On resume an AdvInteractor fetches an ad and calls back
 * onAdvSuccess or onAdvServiceError. That callback shows one of three views (native ad, AdMob
 * banner or image banner) and sets the WebView's bottom margin to match.
 */
package com.dalteria.viviscilla.mainFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.NextTransportResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.GenericWebViewActivity;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.RideDetailActivity;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Pole;
import com.dalteria.viviscilla.model.Adv;
import com.dalteria.viviscilla.model.Transport;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AdsUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchLinesFragment extends Fragment implements OnAdvReadyCallback.OnAdvReady {
    /**
     * Static, so it always holds the WebView of the most recently created view; useUpButton and
     * its click listener read this shared field rather than a local one.
     */
    public static WebView webView;
    ImageView banner;
    private AdView adView;
    private UnifiedNativeAdView unifiedNativeAdView;
    private AdvInteractor advInteractorImpl;
    LocationTracker locationTracker;
    DatabaseManager databaseManager;
    /**
     * Replaced by each new loading dialog, both for the first page load and for every timetable
     * request, so dismiss always acts on the latest one.
     */
    ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which swaps in the info menu.
        setHasOptionsMenu(true);
        // Kept for the whole fragment lifetime; used only to resolve a pole code into a Pole once
        // next-transit data arrives.
        databaseManager = DatabaseManager.getInstance(getContext());
        AnalyticsUtils.trackAnalyticsScreen(getActivity(), getString(R.string.search_lines_fragment_tracker));
    }

    //use for connected to webView
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_lines, container, false);
        ((MainActivity) getActivity()).setActionBarTitle(false, getString(R.string.search_lines_menu));

        // The search page URL is built from the server_url string resource plus a fixed path, so
        // the resource is expected to end with a slash.
        String url = getString(R.string.server_url) + "routes/app-search-line";
        banner = view.findViewById(R.id.banner);
        adView = view.findViewById(R.id.adView);
        unifiedNativeAdView = view.findViewById(R.id.native_ad_view);

        webView = view.findViewById(R.id.web_view);
        // The search page relies on JavaScript and DOM storage; without them it would not run in
        // the WebView.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // The dialog is cancelable and indeterminate; onPageFinished closes it once the first page
        // has loaded.
        progress = ProgressDialog.show(getContext(), getString(R.string.app_name),
                getString(R.string.loading), true, true);
        // Multiple-window support makes the WebView ask onCreateWindow whenever the page opens a
        // new window.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {

            // Answers a request for a new window by handing a fresh, detached WebView back through
            // the transport in the message, then sending it so the engine can finish. Returning
            // true tells WebView that a window was supplied.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                //Pass our new Webview to the transport
                WebView nwv = new WebView(getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(nwv);
                //send the message to the result message handler.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view,url, message, result);
            }
        });

        // Both overloads of shouldOverrideUrlLoading are overridden so timetable links are caught
        // on old and new API levels alike.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the link, because handleUrl has
                // already taken it over.
                return handleUrl(request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            // Runs after every page load, not only the first, so the toolbar icon tracks the
            // current back history.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Any exception while updating the drawer or closing the dialog is swallowed, so
                // the page load carries on even if the drawer statics or the dialog are not ready.
                try {
                    useUpButton();
                    progress.dismiss();
                } catch (Exception ignored) {

                }
            }
        });

        return view;
    }

    /**
     * Catches timetable links and reads two numbers from them. For
     * ".../routes/12/line-timetables/345" the route is the text between "routes/" and
     * "/line-timetables" (12), and the pole code is everything after the last slash (345). A link
     * without these parts throws while parsing. Any other URL returns false and loads in the
     * WebView as normal.
     */
    private boolean handleUrl(String url) {
        if(url.toLowerCase().contains("line-timetables")) {
            getNextTransport(Long.parseLong(url.substring(url.indexOf("routes/") + 7, url.indexOf("/line-timetables"))),
                    Long.parseLong(url.substring(url.lastIndexOf("/") + 1)));
            return true;
        }
        return false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Runs asynchronously: it opens a loading dialog, queues the Retrofit call and returns at
     * once; the callbacks then either open RideDetailActivity or show an error.
     */
    private void getNextTransport(Long route, Long poleCode)
    {

        progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);

        ApiService apiServices = ServiceGenerator.createService(ApiService.class);
        Call<NextTransportResponse> call = apiServices.getNextTransitByRoute(route, poleCode);

        call.enqueue(new Callback<NextTransportResponse>() {

            @Override
            public void onResponse(Call<NextTransportResponse> call, Response<NextTransportResponse> response) {

                // The dialog is closed before the isAdded check, so it goes away even when the
                // fragment has been detached in the meantime.
                progress.dismiss();
                if (!isAdded()) {
                    return; // l'utente ha lasciato la schermata
                }

                if(!response.isSuccessful()) {
                    if (response.errorBody() != null) {

                        // Only HTTP 412 carries an ErrorResponse body, whose message is shown in a
                        // dialog; every other failure, with or without a body, gets a generic
                        // toast.
                        if (response.code() == 412) {

                            ErrorResponse mError = ApiErrorUtils.parseError(response);
                            ApiErrorUtils.showDialog(getContext(), mError.getError());
                        }

                        else {
                            Toast.makeText(getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The pole is looked up locally by the same code sent to the server, so a code
                    // missing from the database gives whatever getPoleByCode returns for it.
                    List<Transport> transports = response.body().getData();
                    Pole pole = databaseManager.getPoleByCode(poleCode);

                    Intent intent = new Intent(getContext(), RideDetailActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("POLE", pole);
                    mBundle.putLong("com.posytron.atam.to.report", route);
                    mBundle.putBoolean("com.posytron.atam.from.searchline", true);
                    // Only the first transit is passed on; an empty list sends no TRANSPORT extra,
                    // so the detail screen opens with just the pole and route.
                    if(transports.size() > 0) {
                        mBundle.putSerializable("TRANSPORT", transports.get(0));
                    }
                    intent.putExtras(mBundle);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<NextTransportResponse> call, Throwable t) {
                // Network or conversion failures land here; the dialog is closed and the error
                // logged before the attachment check, and the toast is shown only while the
                // fragment is still added.
                progress.dismiss();
                Log.d("onFailure", t.toString());
                if (!isAdded()) {
                    return; // l'utente ha lasciato la schermata
                }
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Reads the drawer and toggle from FragmentDrawer statics, so it needs FragmentDrawer to have
     * set them first. If the WebView has history, the drawer is locked closed and a back arrow
     * shown; if not, the drawer is unlocked and the hamburger restored.
     */
    public void useUpButton() {

        DrawerLayout mDrawerLayout = FragmentDrawer.mDrawerLayout;
        ActionBarDrawerToggle mDrawerToggle = FragmentDrawer.mDrawerToggle;
        if(webView.canGoBack() == true) {
            // Remove hamburger
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            // Show back button
            mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_back);
        }
        else {
            // Remove back button
            // Show hamburger
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.setToolbarNavigationClickListener(null);
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.hamb);
        }
        // Set on every call, whatever the branch, so a navigation click goes back one page while
        // history exists and otherwise does nothing here.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
    }

    //add infoButton at toolbar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the pole_detail items in the toolbar, with none left over
        // from the activity or an earlier fragment.
        menu.clear();
        inflater.inflate(R.menu.pole_detail, menu );
        super.onCreateOptionsMenu(menu, inflater);
    }


    // info button behavior (open the page in the webview)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_info) {
            // Connectivity is checked before launch so an offline user gets a toast instead of an
            // empty web page; the item counts as handled either way.
            if (Connectivity.isOnline(ScillaApplication.getAppContext())==true)
                {
                //use for connected to webView for the url info_linee
                Intent iLaunch = new Intent(getContext(), GenericWebViewActivity.class);
                iLaunch.putExtra("com.posytron.atam.webview.title", getString(R.string.info_poles));
                // The info page URL is built from the same server_url resource as the search page.
                iLaunch.putExtra("com.posytron.atam.webview.url", getString(R.string.server_url) + "info-linee");
                iLaunch.putExtra("com.posytron.atam.webview.tracker", "lineInfo");
                startActivity(iLaunch);}
            else
                { Toast.makeText(ScillaApplication.getAppContext(), this.getResources().getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT ).show(); }
            return true;
            }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new tracker is made on each resume and stopped in onPause, so the tracker and its
        // position updates live only while the fragment is in the foreground.
        locationTracker = new LocationTracker(getContext());
        advInteractorImpl = new AdvInteractor();
        // The ad request sends the current latitude and longitude along with the screen's tracker
        // name; the result arrives later through onAdvSuccess or onAdvServiceError on this
        // fragment.
        advInteractorImpl.getAdv(this, getString(R.string.search_lines_fragment_tracker), locationTracker.getLatitude(), locationTracker.getLongitude());
    }

    @Override
    public void onPause() {
        super.onPause();
        locationTracker.stopUsingTracker();
    }

    @Override
    public void onAdvSuccess(final Adv adv) {
        // The ad result can arrive after the fragment has been detached, so nothing touches views
        // or context unless it is still added.
        if(isAdded()) {
            AnalyticsUtils.logAnalyticsEvent(getContext(), "adv", "view", "searchLinesAdvView" + adv.getId());
            AnalyticsUtils.logAnalyticsEvent(getContext(), "adv", "view", "searchLinesAdvView" + adv.getId());
            // The typology string picks one of three slots: "nativeAdmob" shows the native ad
            // view, "admob" the banner AdView, and any other value, null excepted, shows the image
            // banner loaded by URL.
            if (adv.getTypology().equals("nativeAdmob")) {
                RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
                webViewParams.setMargins(0, 0, 0, 0);
                webView.setLayoutParams(webViewParams);
                banner.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);

                // The native ad loads asynchronously; the view stays hidden until
                // onUnifiedNativeAdLoaded runs, and a load failure leaves it hidden.
                new AdLoader.Builder(getContext(), getString(R.string.ad_native_unit_id))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                // Show the ad.
                                if (!SearchLinesFragment.this.isAdded()) {
                                    // The Fragment is not attached to its Activity, so nothing to do
                                    unifiedNativeAdView.destroy();
                                    return;
                                }
                                unifiedNativeAdView.setVisibility(View.VISIBLE);
                                AdsUtils.populateNativeAdView(unifiedNativeAdView, unifiedNativeAd);
                            }

                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .build())
                        .build()
                        .loadAd(new AdRequest.Builder().build());
            } else if (adv.getTypology().equals("admob")) {
                RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
                // A 50 dp bottom margin is set on the WebView while the AdView is visible; the
                // other branches reset it to zero, as each result may follow a different earlier
                // one.
                webViewParams.setMargins(0, 0, 0, (int) ActivitiesUtils.convertDpToPixel(50));
                webView.setLayoutParams(webViewParams);
                adView.setVisibility(View.VISIBLE);
                unifiedNativeAdView.setVisibility(View.GONE);
                banner.setVisibility(View.GONE);

                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();

                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            } else {
                RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
                webViewParams.setMargins(0, 0, 0, 0);
                webView.setLayoutParams(webViewParams);
                adView.setVisibility(View.GONE);
                unifiedNativeAdView.setVisibility(View.GONE);

                // If the image fails to load, ads_placeholder is shown in its place; the banner is
                // made visible whatever happens.
                Glide.with(getContext())
                        .load(adv.getBannerImageUrl())
                        .error(R.drawable.ads_placeholder)
                        .into(banner);
                banner.setVisibility(View.VISIBLE);
            }
            // The click handler is set whatever the typology, but it only takes effect on the
            // banner ImageView; an empty or null link clears any handler left from an earlier ad.
            if (!TextUtils.isEmpty(adv.getBannerLink())) {
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (Connectivity.isOnline(ScillaApplication.getAppContext())==true) {
                            AnalyticsUtils.logAnalyticsEvent(getContext(), "adv", "click", "searchLinesAdvClick" + adv.getId());
                            // Clicks go to the server's tracking endpoint, not straight to the ad
                            // link. For an ad with id 7 the path is
                            // "api/v2/adv/tracking/7/around?redirectTo=<encoded
                            // link>&udid=<ANDROID_ID>". Uri.encode escapes the link so its own
                            // query characters do not break the outer query.
                            String tracker = String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s", adv.getId(), Uri.encode(adv.getBannerLink()),
                                    Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                            String url = getString(R.string.server_url) + tracker;

                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.white));
                            builder.addDefaultShareMenuItem();
                            CustomTabsIntent customTabsIntent = builder.build();

                            // Opens the tracking URL in a Custom Tab; the fallback opens it with a
                            // plain ACTION_VIEW intent.
                            CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(url), new CustomTabActivityHelper.CustomTabFallback() {
                                @Override
                                public void openUri(Activity activity, Uri uri)    {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(intent);
                                }
                            });
                        }
                        else {
                            Toast.makeText(ScillaApplication.getAppContext(),R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT ).show();
                        }
                    }
                });
            } else {
                banner.setOnClickListener(null);
            }
        }}


    @Override
    public void onAdvServiceError(String message) {
        // On an ad service error, and only while still added, the image banner is shown with the
        // local placeholder drawable, and the other ad views keep their current visibility.
        if(isAdded()) {
            banner.setVisibility(View.VISIBLE);
            banner.setImageResource(R.drawable.ads_placeholder);
        }}
}
