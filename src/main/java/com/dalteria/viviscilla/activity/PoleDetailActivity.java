/*
 * Shows the upcoming transits at one stop, kept sorted by remaining time and refreshed from the
 * server, plus one ad slot. onCreate reads the pole and the initial list from the intent and
 * finishes if the pole is missing. Each onResume logs a screen view, requests an ad for the
 * current location and triggers a refresh that replaces the list and rebuilds the adapter. Tapping
 * a row opens RideDetailActivity after a short delay. onAdvSuccess shows exactly one of three
 * views, chosen by ad typology: a native ad, a banner ad or an image banner with an optional link.
 */
package com.dalteria.viviscilla.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.dalteria.viviscilla.utils.RecyclerViewUtils.DividerItemDecoration;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.ItemClickSupport;
import com.dalteria.viviscilla.utils.adapters.TransportAdapter;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PoleDetailActivity extends AppCompatActivity implements OnAdvReadyCallback.OnAdvReady {

    /**
     * Set only from the intent extras; when null, onCreate finishes the activity and onResume
     * skips all loading.
     */
    Pole pole;
    /**
     * Replaced by each successful refresh through setAdapter, which stores the same list reference
     * it hands to the adapter.
     */
    List<Transport> transports;
    TextView title;
    TextView stop;
    /**
     * Changed only in setupRecycler, to the yellow circle, when the soonest transit's left time is
     * 5 or less.
     */
    ImageView status;
    RecyclerView recycler;
    TransportAdapter adapter;
    /**
     * Holds the index of the last row the user opened.
     */
    int position = 0;
    /**
     * Created anew in every onResume and stopped in onPause, so tracking is active only while the
     * screen is in the foreground.
     */
    LocationTracker locationTracker;
    /**
     * Recreated on each resume; it reports back through onAdvSuccess or onAdvServiceError on this
     * activity.
     */
    private AdvInteractor advInteractorImpl;
    /**
     * The banner image, the banner ad view and the native ad view are alternative ad slots;
     * onAdvSuccess makes one visible and hides the others.
     */
    ImageView banner;
    DatabaseManager databaseManager;

    private UnifiedNativeAdView unifiedNativeAdView;
    private AdView adView;
    SwipeRefreshLayout swipeRefreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pole_detail);

        databaseManager = DatabaseManager.getInstance(PoleDetailActivity.this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        banner = findViewById(R.id.banner);
        adView = findViewById(R.id.adView);
        unifiedNativeAdView = findViewById(R.id.native_ad_view);
        // Must run before the null check below, since the pole and the initial transports come
        // only from the extras.
        getDatafromExtra();

        if (pole != null) {
            ((TextView)findViewById(R.id.main_title)).setText(R.string.title_activity_pole_detail);
            stop = findViewById(R.id.stop);
            title = findViewById(R.id.title);
            status = findViewById(R.id.status);
            title.setText(pole.getName());
            // Displays the pole code minus 4000000; for example, a code of 4000123 shows as the
            // stop label followed by 123.
            stop.setText(getString(R.string.stop) + String.valueOf(pole.getCode() - 4000000));

            swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            // When offline, pull-to-refresh stops the spinner at once and sends no request.
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            if (Connectivity.isOnline(PoleDetailActivity.this)) {
                                swipeRefreshLayout.setRefreshing(true);
                                getNextTransports(pole);
                            } else {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
            );
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            recycler = findViewById(R.id.transportList);
            // With an empty initial list the recycler gets no adapter until a refresh returns
            // items.
            if (transports.size() > 0) {
                setupRecycler();
            }
        } else {
            // Without a pole there is nothing to show or refresh, so the screen closes
            // immediately.
            finish();
        }
    }

    private void setupRecycler() {
        // The sort must come before reading index 0, so the status icon reflects the soonest
        // transit.
        sortTransportList(transports);

        // A soonest left time of 5 or less switches the icon to yellow; with 6 or more the
        // layout's default image stays.
        if (transports.get(0).getLeftTime() <= 5) {
            status.setImageResource(R.drawable.yellow_circle);
        }

        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        // setupRecycler runs only from onCreate, and refreshes call setAdapter directly, so this
        // divider is added once.
        recycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));


        setAdapter(transports);

    }

    /**
     * Installs a fresh TransportAdapter for the given list, attaches the row click listener and
     * stores the list in the field so both refer to the same data.
     */
    private void setAdapter(final List<Transport> transports) {
        this.transports = transports;
        adapter = new TransportAdapter(transports);
        recycler.setAdapter(adapter);
        ItemClickSupport.addTo(recycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                final Handler handler = new Handler();
                // Opens the ride detail 250 ms after the tap. The list captured here is the one
                // the adapter shows, so the row lookup stays consistent even if a refresh replaces
                // the field during the delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsUtils.logAnalyticsEvent(PoleDetailActivity.this, "timetables", "rideDetail",
                                "rideDetail/" + (pole.getCode()-4000000) + "/" + (transports.get(position).getRide()-4000000));
                        PoleDetailActivity.this.position = position;
                        Intent intent = new Intent(PoleDetailActivity.this, RideDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // The single tapped Transport is sent under the TRANSPORT key, which in
                        // this screen's own intent holds the whole list.
                        bundle.putSerializable("TRANSPORT", transports.get(position));
                        bundle.putSerializable("POLE", pole);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }, 250);

            }
        });
    }

    /**
     * With a null intent both fields stay null and onCreate finishes. The TRANSPORT cast is
     * unchecked, so that extra must be a serializable List of Transport.
     */
    public void getDatafromExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            transports = (List<Transport>) intent.getSerializableExtra("TRANSPORT");
            pole = (Pole) intent.getSerializableExtra("POLE");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pole_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
            // Opens the pole info page in GenericWebViewActivity, passing title, URL and tracker
            // name as extras; offline it shows a toast instead.
            case R.id.action_info:
                if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                    Intent infoIntent = new Intent(PoleDetailActivity.this, GenericWebViewActivity.class);
                    infoIntent.putExtra("com.posytron.atam.webview.title", getString(R.string.info_poles));
                    // The path is appended to the server_url resource with no separator added
                    // here.
                    infoIntent.putExtra("com.posytron.atam.webview.url", getString(R.string.server_url) + "info-paline");
                    infoIntent.putExtra("com.posytron.atam.webview.tracker", "stopInfo");
                    startActivity(infoIntent);
                } else {
                    Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getNextTransports(final Pole pole) {
        // The full numeric code is formatted into the path, unlike the shortened on-screen label;
        // for example, code 4000123 gives atam/pole/4000123/next-transit.
        final String url = String.format("atam/pole/%s/next-transit", pole.getCode());

        ApiService service = ServiceGenerator.createService(ApiService.class);
        Call<NextTransportResponse> serviceCall = service.getTransports(url);
        serviceCall.enqueue(new Callback<NextTransportResponse>() {
            @Override
            public void onResponse(Call<NextTransportResponse> call, Response<NextTransportResponse> response) {
                // The spinner stops on every response, whatever its status.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.destroyDrawingCache();
                    swipeRefreshLayout.clearAnimation();
                }
                if (response.isSuccessful()) {
                    List<Transport> items = response.body().getData();

                    // An empty result keeps the current list and adapter unchanged rather than
                    // clearing the screen.
                    if (items.size() > 0) {
                        // Copies into a new ArrayList so the sort below works on a mutable list
                        // held by this activity.
                        transports = new ArrayList<>();
                        for (Transport item : items) {
                            transports.add(item);
                        }
                        // Unlike setupRecycler, this refresh path does not update the status icon.
                        sortTransportList(transports);
                        setAdapter(transports);
                    }
                } else if (response.errorBody() != null){
                    // Only a 412 error body is parsed into an ErrorResponse and shown as a dialog;
                    // other error statuses get the generic toast.
                    if (response.code() != 412){
                        Toast.makeText(PoleDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    } else {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        ApiErrorUtils.showDialog(PoleDetailActivity.this, errorResponse.getError());
                    }
                } else {
                    Toast.makeText(PoleDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<NextTransportResponse> call, Throwable t) {
                // Stops the spinner on a network or conversion failure before showing the toast.
                swipeRefreshLayout.setRefreshing(false);
                Log.d("onFailure", t.toString());
                Toast.makeText(PoleDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sortTransportList(List<Transport> transports){
        // Subtracting left times gives ascending order; for example, 7, 2, 12 sorts to 2, 7, 12.
        // Transits without a left time go last (and compare equal among themselves), so nulls
        // never reach the unboxing subtraction nor index 0 while a timed transit exists.
        Collections.sort(transports, new Comparator<Transport>() {
            @Override
            public int compare(Transport transport, Transport t1) {
                if (t1.getLeftTime() == null) {
                    return transport.getLeftTime() == null ? 0 : -1;
                } else if (transport.getLeftTime() == null) {
                    return 1;
                } else {
                    return transport.getLeftTime() - t1.getLeftTime();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackAnalyticsScreen(PoleDetailActivity.this, getString(R.string.pole_detail_tracker));
        // Runs only when onCreate kept a pole; otherwise the activity is already finishing.
        if (pole != null){
            // The tracker's latitude and longitude are read right after construction and sent with
            // the ad request.
            locationTracker = new LocationTracker(this);
            advInteractorImpl = new AdvInteractor();
            advInteractorImpl.getAdv(this, getString(R.string.pole_detail_tracker), locationTracker.getLatitude(), locationTracker.getLongitude());

            // Runs the refresh later on the layout's message queue, after the current resume work;
            // every return to the foreground thus reloads the transits.
            swipeRefreshLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Connectivity.isOnline(PoleDetailActivity.this)) {
                                                swipeRefreshLayout.setRefreshing(true);
                                                getNextTransports(pole);
                                            } else {
                                                swipeRefreshLayout.setRefreshing(false);
                                            }
                                        }
                                    }
            );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tracker that onResume created.
        locationTracker.stopUsingTracker();
    }

    @Override
    public void onAdvSuccess(final Adv adv) {
        // The ad answer arrives asynchronously, so it is ignored once the activity is finishing.
        if (!isFinishing()){
            AnalyticsUtils.logAnalyticsEvent(this, "adv", "view",
                    "stopDetailAdvView/" + adv.getId());

            // A native typology hides the banner and the ad view, admob hides the other two, and
            // any other typology shows the image banner.
            if(adv.getTypology().equals("nativeAdmob")){
                recycler.setPadding(0, 0, 0, 0);
                banner.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
                AdLoader adLoader = new AdLoader.Builder(PoleDetailActivity.this, getString(R.string.ad_native_unit_id))
                        .forUnifiedNativeAd(
                                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                                    @Override
                                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                        // The native ad can arrive after the activity starts
                                        // finishing; in that case the view is destroyed instead of
                                        // being filled.
                                        if(isFinishing()){
                                            unifiedNativeAdView.destroy();
                                            return;
                                        }
                                        unifiedNativeAdView.setVisibility(View.VISIBLE);
                                        AdsUtils.populateNativeAdView(unifiedNativeAdView, unifiedNativeAd);
                                    }
                                })
                        .withAdListener(new AdListener() {
                            // Load failures are ignored, so the native view keeps the visibility
                            // it already had.
                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder().build())
                        .build();

                adLoader.loadAd(new AdRequest.Builder().build());

            } else if (adv.getTypology().equals("admob")){
                // While the banner ad view is shown, 50 dp of bottom padding is reserved under the
                // list; the other branches reset it to 0.
                int padding = (int) ActivitiesUtils.convertDpToPixel(50);
                recycler.setPadding(0, 0, 0, padding);
                banner.setVisibility(View.GONE);
                unifiedNativeAdView.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

            } else {
                adView.setVisibility(View.GONE);
                unifiedNativeAdView.setVisibility(View.GONE);
                recycler.setPadding(0, 0, 0, 0);
                // Glide is given the application context, and the placeholder drawable is shown if
                // the image fails to load.
                Glide.with(getApplicationContext())
                        .load(adv.getBannerImageUrl())
                        .error(R.drawable.ads_placeholder)
                        .into(banner);
                banner.setVisibility(View.VISIBLE);

                // Without a link, any click listener left from an earlier ad is removed so the
                // banner stops reacting to taps.
                if (!TextUtils.isEmpty(adv.getBannerLink())) {
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                                AnalyticsUtils.logAnalyticsEvent(PoleDetailActivity.this, "adv", "view",
                                        "stopDetailAdvClick/" + adv.getId());

                                // The click goes through the server's tracking endpoint, with the
                                // ad id, the target link and the device's ANDROID_ID as query
                                // parameters.
                                String url = getString(R.string.server_url) + String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s",
                                        adv.getId(),
                                        Uri.encode(adv.getBannerLink()),
                                        Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(),
                                                Settings.Secure.ANDROID_ID));

                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                builder.setToolbarColor(ContextCompat.getColor(PoleDetailActivity.this, R.color.white));
                                builder.addDefaultShareMenuItem();
                                CustomTabsIntent customTabsIntent = builder.build();
                                // Opens the tracking URL in a Custom Tab; the fallback starts a
                                // plain ACTION_VIEW intent when the helper calls it.
                                CustomTabActivityHelper.openCustomTab(PoleDetailActivity.this,
                                        customTabsIntent,
                                        Uri.parse(url),
                                        new CustomTabActivityHelper.CustomTabFallback() {
                                            @Override
                                            public void openUri(Activity activity, Uri uri) {
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                            }
                                        });
                            } else {
                                Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    banner.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public void onAdvServiceError(String message) {
        // On a failed ad request only the banner is set to the placeholder; the other ad views
        // keep their current visibility.
        banner.setVisibility(View.VISIBLE);
        banner.setImageResource(R.drawable.ads_placeholder);
    }
}
