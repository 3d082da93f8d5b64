/*
 * Shows one ride of a transport line at a chosen stop: it reads a Transport and a Pole from the
 * launching Intent, fills a header with line, terminals, stop name and time left, and then either
 * loads timetables (when opened from a line search) or fetches the ride's route shape, the route's
 * stop codes and the stop's next transits in parallel, drawing them on a Google map and in two
 * lists. onCreate wires the views and asks for the map; onMapReady reads a last known location and
 * calls setupMap, which issues the network requests; a first location fix that arrives later
 * through onLocationChanged runs setupMap again so the fix joins the camera bounds. Tapping a
 * stop's info window or a stop row calls getNextTransport, which relaunches this same activity for
 * that stop with its first upcoming transit. onResume starts location updates and an ad request
 * whose result lands in onAdvSuccess or onAdvServiceError, and onPause stops the location side.
 */
package com.dalteria.viviscilla.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.NextTransportResponse;
import com.dalteria.viviscilla.DTO.PoleCodeResponse;
import com.dalteria.viviscilla.DTO.RouteResponse;
import com.dalteria.viviscilla.DTO.TimetableResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Pole;
import com.dalteria.viviscilla.model.Adv;
import com.dalteria.viviscilla.model.RideDetailMerged;
import com.dalteria.viviscilla.model.Shape;
import com.dalteria.viviscilla.model.Timetable;
import com.dalteria.viviscilla.model.Transport;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AdsUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.DividerItemDecoration;
import com.dalteria.viviscilla.utils.RecyclerViewUtils.ItemClickSupport;
import com.dalteria.viviscilla.utils.adapters.PolesAdapter;
import com.dalteria.viviscilla.utils.adapters.TransportAdapter;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func3;
import rx.schedulers.Schedulers;

public class RideDetailActivity extends AppCompatActivity
        implements OnMapReadyCallback,
        LocationListener,
        OnAdvReadyCallback.OnAdvReady {

    /**
     * Image banner used for plain image ads and for the placeholder shown when the ad service
     * fails.
     */
    ImageView banner;
    TextView terminusInfo;
    TextView stop;
    TextView timeLeft;
    TextView line;
    /**
     * Filled only in line-search mode, from the timetable response in setupMap.
     */
    TextView holiday_timetables, business_timetables;
    DatabaseManager databaseManager;
    /**
     * Route used for the stop list URL and for next-transit lookups; it comes from an extra or,
     * when that extra is 0, from the transport.
     */
    Long routeId;
    /**
     * Required input; without it the activity finishes in getDatafromExtra and onCreate stops
     * early.
     */
    Pole pole;
    /**
     * Never null once getDatafromExtra has run, because a missing extra is replaced by an empty
     * Transport.
     */
    Transport transport;
    RecyclerView poleList;
    RecyclerView nextTransitsList;
    /**
     * Shared by setupMap and getNextTransport; each request overwrites the reference with a new
     * cancelable dialog.
     */
    ProgressDialog progress;
    /**
     * mTabLayout switches map, stop list and next transits by positions 0, 1 and 2;
     * tabLayoutTimetable is shown only in line-search mode.
     */
    TabLayout mTabLayout, tabLayoutTimetable;
    private AdvInteractor advInteractorImpl;
    private UnifiedNativeAdView unifiedNativeAdView;
    private AdView adView;
    private LocationManager locationManager;
    /**
     * Best provider for an empty Criteria, with disabled providers allowed; providers is the
     * fallback list scanned when it has no last location.
     */
    private String provider;
    private List<String> providers;
    GoogleMap googleMap;
    /**
     * Stays null until a last known location or a first update is found; once set,
     * onLocationChanged no longer reruns setupMap.
     */
    Location currentLocation;
    /**
     * Collects the user location, the selected stop and the vehicle position so the camera can be
     * fitted to them; rebuilt on each setupMap call.
     */
    LatLngBounds.Builder builder;
    SupportMapFragment mapFragment;
    LocationTracker locationTracker;
    /**
     * Full next-transit list for the stop, before filtering by line.
     */
    List<Transport> nextTransports;
    /**
     * True when opened from a line search; it selects the timetable layout and the timetable
     * request instead of the map data.
     */
    boolean isFromSearchLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_ride_detail);
        databaseManager = DatabaseManager.getInstance(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        banner = findViewById(R.id.banner);
        adView = findViewById(R.id.adView);
        unifiedNativeAdView = findViewById(R.id.native_ad_view);
        terminusInfo = findViewById(R.id.terminus_info);
        // A TextView only scrolls a marquee ellipsize, if its layout sets one, while it is
        // selected.
        terminusInfo.setSelected(true);
        line = findViewById(R.id.line);
        stop = findViewById(R.id.stop);
        timeLeft = findViewById(R.id.time_left);
        holiday_timetables = findViewById(R.id.holiday_timetables);
        business_timetables = findViewById(R.id.business_timetables);
        poleList = findViewById(R.id.pole_list);
        poleList.setHasFixedSize(false);
        poleList.setLayoutManager(new LinearLayoutManager(this));
        poleList.setItemAnimator(new DefaultItemAnimator());
        poleList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        nextTransitsList = findViewById(R.id.next_transits_list);
        nextTransitsList.setHasFixedSize(false);
        nextTransitsList.setLayoutManager(new LinearLayoutManager(this));
        nextTransitsList.setItemAnimator(new DefaultItemAnimator());
        nextTransitsList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Passing false for enabledOnly means the chosen provider may currently be off, which is
        // why onMapReady and onResume fall back to the list.
        provider = locationManager.getBestProvider(criteria, false);
        providers = locationManager.getProviders(criteria, false);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mTabLayout = findViewById(R.id.tabs);
        tabLayoutTimetable = findViewById(R.id.tab_timetable);
        // Must run after mTabLayout is looked up, since it may select a tab, and before
        // setupTabLayout and addInfo, which read the flag, transport and pole it sets.
        getDatafromExtra();
        // finish() was already called for a missing pole; returning here keeps addInfo and the map
        // setup from dereferencing it.
        if (pole == null)
            return;
        setupTabLayout();
        addInfo();
        // The map arrives asynchronously in onMapReady, which then draws everything.
        mapFragment.getMapAsync(this);
    }

    /**
     * Fills the header from transport and pole; transport fields may be null since it can be an
     * empty Transport.
     */
    private void addInfo() {

        if (transport.getLine() != null) {
            line.setText(transport.getLine());

        } else {
            line.setVisibility(View.GONE);
        }

        if (transport.getStartTerminal() != null || transport.getStartTerminal() != null) {
            terminusInfo.setText(transport.getStartTerminal() + " - " + transport.getTerminal());

        } else {
            terminusInfo.setText(getString(R.string.title_activity_ride_detail));
        }

        stop.setText(pole.getName());

        // Times under 60 minutes are shown as a count, for example 12 gives "12 minutes"; 1 or
        // less is replaced by the arriving text and 5 or less turns yellow, so 3 shows "3 minutes"
        // in yellow. Larger or missing times fall back to the arrival date string, and the view is
        // hidden when that is missing too.
        if (transport.getLeftTime() != null && transport.getLeftTime() < 60) {

            timeLeft.setText(transport.getLeftTime() + " " + ScillaApplication.getAppContext().getString(R.string.minutes));

            if (transport.getLeftTime() <= 1) {

                timeLeft.setText(ScillaApplication.getAppContext().getString(R.string.arriving));
            }


            if (transport.getLeftTime() <= 5) {

                timeLeft.setTextColor(ContextCompat.getColor(ScillaApplication.getAppContext(), R.color.yellow));
            }
        } else if (transport.getArrivalDateTime() != null) {

            timeLeft.setText(transport.getArrivalDateTime());

        } else {
            timeLeft.setVisibility(View.GONE);
        }
    }

    public void getDatafromExtra() {

        Intent intent = getIntent();
        if (intent != null) {

            // Absent flag defaults to false, which selects the map, stop list and next-transit
            // mode.
            isFromSearchLine = intent.getBooleanExtra("com.posytron.atam.from.searchline", false);

            transport = (Transport) intent.getSerializableExtra("TRANSPORT");

            if (transport == null) {

                transport = new Transport();
            }

            // The stop is mandatory; every other extra has a fallback.
            pole = (Pole) intent.getSerializableExtra("POLE");

            if (pole == null) {
                finish();
                return;
            }

            // 0 means the extra was not sent; getNextTransport always sends it when relaunching
            // this screen.
            routeId = intent.getLongExtra("com.posytron.atam.to.report", 0);

            if (routeId == 0) {

                routeId = transport.getRoute();
            }

            // Extras are known to exist here because the POLE extra was found.
            if (intent.getExtras().getString("com.posytron.atam.tab.ride") != null) {

                // getNextTransport sets this extra when the stop list tab was open, so a relaunch
                // keeps showing the list. The tab listener is not registered yet at this point, so
                // the containers are switched by hand instead of through onTabTapped.
                if (intent.getExtras().getString("com.posytron.atam.tab.ride").equals(getString(R.string.poles))) {

                    mTabLayout.getTabAt(1).select();
                    findViewById(R.id.map_container).setVisibility(View.GONE);
                    findViewById(R.id.pole_list_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.timetables_container).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.pole_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case R.id.action_info:

                // Opening the info page needs a connection; offline, only a toast is shown.
                if (Connectivity.isOnline(ScillaApplication.getAppContext())) {

                    Intent intent = new Intent(this, GenericWebViewActivity.class);
                    intent.putExtra("com.posytron.atam.webview.title", getString(R.string.info_poles));

                    // Line-search mode opens the line info page and otherwise the stop info page,
                    // each with its own tracker value passed to the web view.
                    if (isFromSearchLine) {

                        intent.putExtra("com.posytron.atam.webview.url", getString(R.string.server_url) + "info-linee");
                        intent.putExtra("com.posytron.atam.webview.tracker", "lineInfo");
                    } else {

                        intent.putExtra("com.posytron.atam.webview.url", getString(R.string.server_url) + "info-paline");
                        intent.putExtra("com.posytron.atam.webview.tracker", "stopInfo");
                    }
                    startActivity(intent);
                } else {
                    Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();

                }

                return true;

            // The toolbar's up arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:

                finish();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Either fine or coarse permission is enough to read locations and show the my-location
        // layer.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            currentLocation = locationManager.getLastKnownLocation(provider);

            // The best provider may have no cached fix; the first listed provider that has one is
            // used.
            if (currentLocation == null) {

                for (String providerName : providers) {

                    currentLocation = locationManager.getLastKnownLocation(providerName);
                    if (currentLocation != null) {
                        break; // il primo provider con una posizione
                    }
                }
            }

            // Enabling the my-location layer without a location permission throws a
            // SecurityException, so it stays inside the check.
            googleMap.setMyLocationEnabled(true);
        }
        // orari, fermate, passaggi e percorso servono anche senza il permesso di posizione
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Every marker's info window is drawn by the inner InfoWindowAdapter.
        googleMap.setInfoWindowAdapter(new InfoWindowAdapter());
        setupMap(googleMap);

    }

    private void setupMap(final GoogleMap googleMap) {

        // Kept in a field so onLocationChanged can rerun setup and the listeners below can move
        // the camera.
        this.googleMap = googleMap;

        final List<LatLng> coordList = new ArrayList<LatLng>();
        // A new builder each call, so bounds from an earlier run do not carry over.
        builder = new LatLngBounds.Builder();

        if (currentLocation != null) {

            builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }

        builder.include(new LatLng(pole.getLatitude(), pole.getLongitude()));

        // The selected stop gets the large marker; its tag holds the stop code, which the info
        // window shows and the info window click looks up.
        Marker selectedPole = googleMap.addMarker(new MarkerOptions()
                .title(pole.getName())
                .position(new LatLng(pole.getLatitude(), pole.getLongitude()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_selected)));

        selectedPole.setTag(pole.getCode());
        // The anchor is in marker image units, so a v of 5.0 places the info window five icon
        // heights down from the icon's top.
        selectedPole.setInfoWindowAnchor(0.5f, 5.0f);

        // A coordinate of 0 is taken to mean the vehicle position is unknown, so no bus marker is
        // drawn.
        if (transport.getLatitude() != 0 && transport.getLongitude() != 0) {

            builder.include(new LatLng(transport.getLatitude(), transport.getLongitude()));

            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(transport.getLatitude(), transport.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_side)));
        }

        // Cancelable and indeterminate; every response path below dismisses it.
        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);

        // Line-search mode only needs the timetables for this route and stop.
        if (isFromSearchLine) {

            ApiService apiService = ServiceGenerator.createService(ApiService.class);
            Call<TimetableResponse> call = apiService.getTimeTables(routeId, pole.getCode());
            call.enqueue(new Callback<TimetableResponse>() {

                @Override
                public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> response) {

                    if (response.isSuccessful()) {

                        progress.dismiss();

                        if (response.body().getData() != null) {

                            Timetable timetables = response.body().getData();

                            // Times are joined with a trailing space each, for example 07:10 and
                            // 07:40 give "07:10 07:40 ".
                            if (timetables.getBusiness().size() > 0) {

                                String business_timetablesText = "";

                                for (String timetablesItem : timetables.getBusiness()) {

                                    business_timetablesText += timetablesItem + " ";
                                }

                                business_timetables.setText(business_timetablesText);

                            } else {

                                business_timetables.setText(getString(R.string.no_timetables));
                            }

                            if (timetables.getHoliday().size() > 0) {

                                String holiday_timetablesText = "";

                                for (String timetablesItem : timetables.getHoliday()) {

                                    holiday_timetablesText += timetablesItem + " ";
                                }

                                holiday_timetables.setText(holiday_timetablesText);

                            } else {
                                holiday_timetables.setText(getString(R.string.no_timetables));
                            }

                        } else {

                            Toast.makeText(RideDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                        }


                    } else if (response.errorBody() != null) {

                        progress.dismiss();
                        ErrorResponse error = ApiErrorUtils.parseError(response);

                        // A 412 carries a server message that is shown in a dialog; other error
                        // codes get the generic toast.
                        if (response.code() == 412) {

                            ApiErrorUtils.showDialog(RideDetailActivity.this, error.getError());

                        } else {
                            Toast.makeText(RideDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        // Unsuccessful response with no error body.
                        progress.dismiss();
                        Toast.makeText(RideDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<TimetableResponse> call, Throwable t) {

                    progress.dismiss();
                    Log.d("onFailure", t.toString());
                    Toast.makeText(RideDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            });

        } else {

            // Relative paths filled with the ride, route and stop code; they are passed to the
            // service as URLs.
            String routeUrl = String.format("atam/ride/%s/route", transport.getRide());
            String polesUrl = String.format("atam/route/%s/poles", routeId);
            String nextTransitUrl = String.format("atam/pole/%s/next-transit", pole.getCode());

            List<Observable<?>> requests = new ArrayList<>();

            // Each request runs on its own new thread and reports on the main thread, because the
            // handlers touch views and the map.
            requests.add(
                    ServiceGenerator.createService(ApiService.class).getRoute(routeUrl)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
            );

            requests.add(
                    ServiceGenerator.createService(ApiService.class).getPolesByRoute(polesUrl)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
            );

            requests.add(
                    ServiceGenerator.createService(ApiService.class).getNextTransports(nextTransitUrl)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
            );

            // zip emits once when all three requests have answered, and the casts rely on the list
            // order: route, stop codes, next transits. If any one fails, onError runs and the
            // other results are dropped.
            Observable.zip(requests.get(0), requests.get(1), requests.get(2),
                    new Func3<Object, Object, Object, RideDetailMerged>() {

                        @Override
                        public RideDetailMerged call(Object t1, Object t2, Object t3) {

                            return new RideDetailMerged(
                                    (RouteResponse) t1,
                                    (PoleCodeResponse) t2,
                                    (NextTransportResponse) t3);
                        }
                    }).subscribe(new Subscriber<RideDetailMerged>() {

                @Override
                public void onCompleted() {

                    Log.d("onCompleted", "completed");
                }

                @Override
                public void onError(Throwable t) {

                    // Any exception raised while handling the error is only printed; the progress
                    // dialog is dismissed first.
                    try {

                        Log.d("onError", t.toString());
                        progress.dismiss();

                        Response errorResponse = ((HttpException) t).response();

                        if (((HttpException) t).response().errorBody() != null) {

                            // Only a 412 is parsed for a server message; other HTTP codes get the
                            // generic toast.
                            if (errorResponse.code() != 412) {
                                Toast.makeText(RideDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();

                            } else {

                                ErrorResponse error = ApiErrorUtils.parseError(errorResponse);
                                ApiErrorUtils.showDialog(RideDetailActivity.this, error.getError());
                            }
                        } else {

                            Toast.makeText(RideDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }

                @Override
                public void onNext(RideDetailMerged rideDetail) {

                    progress.dismiss();
                    // The shape may be null; the polyline step below checks for that.
                    final Shape shape = rideDetail.getRoute().getData();

                    List<Transport> transportList = new ArrayList<>();
                    nextTransports = rideDetail.getNextTransports().getData();

                    // Only transits of the same line as the shown transport are kept, compared
                    // ignoring case.
                    for (Transport ride : nextTransports) {

                        if (ride.getLine().equalsIgnoreCase(transport.getLine())) {

                            transportList.add(ride);
                        }
                    }

                    // When no transit matches, no adapter is set and the next transits list stays
                    // empty.
                    if (transportList.size() > 0) {

                        sortTransportList(transportList);
                        TransportAdapter adapter = new TransportAdapter(transportList);
                        nextTransitsList.setAdapter(adapter);
                    }

                    final List<Long> poleCodes = rideDetail.getPoleCodes().getData();
                    // Stop codes are resolved to stops from the local database; a code with no
                    // stored stop yields no marker and no list row.
                    final List<Pole> poles = databaseManager.getPolesByCode(poleCodes);

                    for (Pole pole : poles) {

                        // The loop variable shadows the pole field, hence the qualified access;
                        // the selected stop is skipped because it already has the large marker.
                        if (!RideDetailActivity.this.pole.getCode().equals(pole.getCode())) {

                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .title(pole.getName())
                                    .position(new LatLng(pole.getLatitude(), pole.getLongitude()))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.small_mapmarker_icon)));

                            marker.setTag(pole.getCode());
                            // The small marker icon needs a larger anchor offset to put the window
                            // at a similar distance below it.
                            marker.setInfoWindowAnchor(0.5f, 7.0f);
                        }
                    }

                    // The database result order is not relied on; sortPoles restores the route
                    // order from the server.
                    final List<Pole> sortedPoles = sortPoles(poleCodes, poles);
                    // An empty Pole is inserted at index 0 as the list's first row, so list
                    // positions match sortedPoles indices and the click handler skips position 0.
                    sortedPoles.add(0, new Pole());
                    PolesAdapter adapter = new PolesAdapter(RideDetailActivity.this, sortedPoles);
                    poleList.setAdapter(adapter);

                    // The projection round trip maps the marker to the same point, so the camera
                    // centers on the marker. Returning true stops the map's default marker
                    // handling, so the info window is shown here by hand.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {

                            Projection projection = googleMap.getProjection();
                            Point markerPoint = projection.toScreenLocation(marker.getPosition());
                            Point targetPoint = new Point(markerPoint.x, markerPoint.y);
                            LatLng targetPosition = projection.fromScreenLocation(targetPoint);
                            final CameraUpdate center = CameraUpdateFactory.newLatLng(targetPosition);
                            googleMap.animateCamera(center);
                            marker.showInfoWindow();
                            return true;
                        }
                    });

                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                        @Override
                        public void onInfoWindowClick(Marker marker) {

                            // Every tag set in this class is a Long stop code; a code missing from
                            // the database ignores the click.
                            Pole selectedPole = databaseManager.getPoleByCode((Long) marker.getTag());

                            if (selectedPole != null) {

                                getNextTransport(routeId, selectedPole.getCode());
                            }
                        }
                    });

                    ItemClickSupport.addTo(poleList).setOnItemClickListener(
                            new ItemClickSupport.OnItemClickListener() {

                                @Override
                                public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                                    if (position == 0) {

                                        return;
                                    }

                                    // The route stays the same; only the stop changes.
                                    getNextTransport(routeId, sortedPoles.get(position).getCode());
                                }
                            });

                    // The route is drawn as a dashed polyline of 8 pixels width in a fixed color,
                    // with a 5 dp gap followed by a 5 dp dash.
                    if (shape != null) {

                        for (com.dalteria.viviscilla.model.Point point : shape.getPoints()) {

                            coordList.add(new LatLng(point.getLatitude(), point.getLongitude()));
                        }

                        PolylineOptions options = new PolylineOptions();
                        options.addAll(coordList);
                        options.width(8).color(Color.parseColor("#008615"));

                        Dash dash = new Dash(ActivitiesUtils.convertDpToPixel(5));
                        List<PatternItem> pattern = Arrays.asList(new Gap(ActivitiesUtils.convertDpToPixel(5)), dash);

                        Polyline polyline = googleMap.addPolyline(options);
                        polyline.setPattern(pattern);
                    }

                    // The camera is only fitted while the map tab is visible; a hidden map has no
                    // usable size.
                    if (findViewById(R.id.map_container).getVisibility() == View.VISIBLE) {

                        // The 200 ms delay gives the map view time to be measured before its
                        // height is read.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                int width = getResources().getDisplayMetrics().widthPixels;

                                int mapHeight = 0;

                                if (mapFragment.getView() != null) {

                                    mapHeight = mapFragment.getView().getMeasuredHeight();
                                }

                                // Padding is 10% of the screen width, for example 108 pixels on a
                                // 1080 pixel wide screen.
                                int padding = (int) (width * 0.10);

                                // If the map view has not been measured, the stop list's measured
                                // height is used instead.
                                if (mapHeight == 0) {

                                    mapHeight = poleList.getMeasuredHeight();
                                }

                                // If the sized call throws, the fallback lets the map use its own
                                // size with a 50 dp padding.
                                try {

                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, mapHeight, padding));
                                } catch (Exception e) {

                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) ActivitiesUtils.convertDpToPixel(50)));
                                }
                            }
                        }, 200);
                    }
                }
            });
        }
    }

    /**
     * Returns the stops in the order of the code list, each matching stop added once per
     * occurrence of its code. For example, codes 30, 10, 20 with stops 10, 20, 30 give 30, 10, 20,
     * and a code with no stop is dropped.
     */
    private List<Pole> sortPoles(List<Long> poleCodeList, List<Pole> poles) {

        List<Pole> sortedPoles = new ArrayList<>();
        for (Long code : poleCodeList) {

            for (Pole pole : poles) {

                if (pole.getCode().equals(code)) {
                    sortedPoles.add(pole);
                }
            }
        }
        return sortedPoles;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The screen name is built from the stop code and the ride, each with the same fixed
        // offset subtracted.
        AnalyticsUtils.trackAnalyticsScreen(this, "rideDetail/" + (pole.getCode() - 4000000L) + "/" + (transport.getRide() - 4000000));

        // A new tracker is made on every resume and stopped in onPause.
        locationTracker = new LocationTracker(this);

        advInteractorImpl = new AdvInteractor();
        // Ad result comes back to this activity through onAdvSuccess or onAdvServiceError.
        advInteractorImpl.getAdv(this, getString(R.string.ride_detail_tracker), locationTracker.getLatitude(), locationTracker.getLongitude());

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // If the best provider has a cached fix, updates come only from it; otherwise every
            // listed provider is registered. Updates are limited to one per 60 seconds and 500
            // metres.
            Location location = locationManager.getLastKnownLocation(provider);

            if (location != null) {

                locationManager.requestLocationUpdates(provider, 60000, 500, this);
            } else {

                for (String providerName : providers) {

                    if (providerName != null) {

                        locationManager.requestLocationUpdates(providerName, 60000, 500, this);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        locationTracker.stopUsingTracker();

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Removes every update registration for this listener, whichever providers onResume
            // used.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Only the first fix matters: it fills currentLocation and reruns setupMap so the camera
     * bounds include the user.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (currentLocation == null && googleMap != null) { // prima di onMapReady la mappa non c'è

            currentLocation = location;
            setupMap(googleMap);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    private void setupTabLayout() {

        // Line-search mode shows only the timetable tab and its container; the other tabs get no
        // listener.
        if (isFromSearchLine) {

            mTabLayout.setVisibility(View.GONE);
            tabLayoutTimetable.setVisibility(View.VISIBLE);
            findViewById(R.id.timetables_container).setVisibility(View.VISIBLE);
            findViewById(R.id.map_container).setVisibility(View.GONE);
            findViewById(R.id.pole_list_container).setVisibility(View.GONE);

        } else {

            mTabLayout.setVisibility(View.VISIBLE);
            tabLayoutTimetable.setVisibility(View.GONE);

            // Reselection is handled too, so tapping the current tab reapplies its visibility,
            // which matters after getDatafromExtra selected a tab before this listener existed.
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    onTabTapped(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                    onTabTapped(tab.getPosition());
                }
            });
        }
    }

    /**
     * Shows one of three containers for tab positions 0, 1 and 2; any other position leaves
     * visibility unchanged.
     */
    private void onTabTapped(int position) {

        switch (position) {

            case 0:

                findViewById(R.id.map_container).setVisibility(View.VISIBLE);
                findViewById(R.id.pole_list_container).setVisibility(View.GONE);
                findViewById(R.id.next_transits_list_container).setVisibility(View.GONE);
                break;

            case 1:

                findViewById(R.id.pole_list_container).setVisibility(View.VISIBLE);
                findViewById(R.id.map_container).setVisibility(View.GONE);
                findViewById(R.id.next_transits_list_container).setVisibility(View.GONE);
                break;

            case 2:

                findViewById(R.id.next_transits_list_container).setVisibility(View.VISIBLE);
                findViewById(R.id.map_container).setVisibility(View.GONE);
                findViewById(R.id.pole_list_container).setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Fetches the next transits for a route at another stop and, if there is at least one,
     * relaunches this activity for that stop with the first transit.
     */
    private void getNextTransport(final Long route, final Long poleCode) {

        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, true);

        ApiService apiService = ServiceGenerator.createService(ApiService.class);
        Call<NextTransportResponse> call = apiService.getNextTransitByRoute(route, poleCode);
        call.enqueue(new Callback<NextTransportResponse>() {

            @Override
            public void onResponse(Call<NextTransportResponse> call, Response<NextTransportResponse> response) {

                // The dialog is cancelable, so it may already be gone when the response arrives.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                if (response.isSuccessful()) {

                    List<Transport> nextTransportList = response.body().getData();

                    if (nextTransportList.size() > 0) {

                        Pole clickedPole = databaseManager.getPoleByCode(poleCode);

                        Intent moveToRideDetail = new Intent(RideDetailActivity.this, RideDetailActivity.class);
                        // If an instance of this activity is already in the task, CLEAR_TOP
                        // removes the activities above it, so hops between stops do not keep
                        // stacking screens.
                        moveToRideDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Bundle bundle = new Bundle();
                        // The first transit in the server's order becomes the new screen's
                        // transport.
                        bundle.putSerializable("TRANSPORT", nextTransportList.get(0));
                        bundle.putSerializable("POLE", clickedPole);
                        // Passing the route keeps routeId from falling back to the new transport's
                        // route.
                        bundle.putLong("com.posytron.atam.to.report", route);

                        // Keeps the stop list open on the new screen when it is open here.
                        if (mTabLayout.getSelectedTabPosition() == 1) {

                            bundle.putString("com.posytron.atam.tab.ride", getString(R.string.poles));
                        }

                        moveToRideDetail.putExtras(bundle);
                        startActivity(moveToRideDetail);

                    } else {

                        // An empty list means no rides are due at that stop; the user stays on the
                        // current screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(RideDetailActivity.this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(getString(R.string.no_rides));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                } else {

                    if (response.errorBody() != null) {

                        // As elsewhere, only a 412 has a server message worth showing.
                        if (response.code() != 412) {
                            Toast.makeText(RideDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();

                        } else {

                            ErrorResponse error = ApiErrorUtils.parseError(response);
                            ApiErrorUtils.showDialog(RideDetailActivity.this, error.getError());
                        }
                    } else {

                        Toast.makeText(RideDetailActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<NextTransportResponse> call, Throwable t) {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                Log.d("onFailure", t.toString());
                Toast.makeText(RideDetailActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One view is inflated once and filled again for each marker. Since getInfoWindow returns the
     * whole window, getInfoContents is never needed and returns null.
     */
    class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View contentsView;

        InfoWindowAdapter() {

            contentsView = getLayoutInflater().inflate(R.layout.custom_info_content, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {

            TextView title = ((TextView) contentsView.findViewById(R.id.title));
            title.setText(marker.getTitle());
            TextView snippet = ((TextView) contentsView.findViewById(R.id.snippet));
            snippet.setVisibility(View.GONE);
            TextView stopCode = ((TextView) contentsView.findViewById(R.id.stop));
            // The tag is the stop code set on the marker; it is appended right after the stop
            // label.
            stopCode.setText(getString(R.string.stop) + marker.getTag());

            return contentsView;
        }

        @Override
        public View getInfoContents(Marker marker) {

            return null;
        }
    }

    /**
     * Sorts by time left ascending with null times last; for example 7, null, 2 becomes 2, 7,
     * null.
     */
    private void sortTransportList(List<Transport> transportList) {

        Collections.sort(transportList, new Comparator<Transport>() {

            @Override
            public int compare(Transport lhs, Transport rhs) {

                if (rhs.getLeftTime() == null) {

                    return lhs.getLeftTime() == null ? 0 : -1;
                } else if (lhs.getLeftTime() == null) {

                    return 1;
                } else {

                    return (lhs.getLeftTime() - rhs.getLeftTime());
                }
            }
        });
    }

    @Override
    public void onAdvSuccess(final Adv adv) {

        // The ad result can arrive after the user left; a finishing activity ignores it.
        if (!isFinishing()) {

            AnalyticsUtils.logAnalyticsEvent(this, "adv", "view", "rideDetailAdvView/" + adv.getId());

            // The typology picks the ad form: native AdMob, AdMob banner, or any other value as an
            // image banner from the server.
            if (adv.getTypology().equals("nativeAdmob")) {

                banner.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);

                AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.ad_native_unit_id))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                                // The activity may finish while the native ad loads; the view is
                                // then destroyed instead of filled.
                                if (isFinishing()) {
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
                        .withNativeAdOptions(new NativeAdOptions.Builder().build())
                        .build();

                adLoader.loadAd(new AdRequest.Builder().build());

            } else if (adv.getTypology().equals("admob")) {

                unifiedNativeAdView.setVisibility(View.GONE);
                banner.setVisibility(View.GONE);
                // The 50 dp bottom padding keeps the lists' last rows from sitting under the
                // banner ad.
                poleList.setPadding(0, 0, 0, (int) ActivitiesUtils.convertDpToPixel(50));
                nextTransitsList.setPadding(0, 0, 0, (int) ActivitiesUtils.convertDpToPixel(50));
                adView.setVisibility(View.VISIBLE);
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);

            } else {

                // Image banners need no list padding, so any padding left by an earlier AdMob
                // banner is removed.
                poleList.setPadding(0, 0, 0, 0);
                nextTransitsList.setPadding(0, 0, 0, 0);
                unifiedNativeAdView.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);

                // The application context is used for loading; the placeholder is shown if the
                // image fails.
                Glide.with(getApplicationContext())
                        .load(adv.getBannerImageUrl())
                        .error(R.drawable.ads_placeholder)
                        .into(banner);

                banner.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(adv.getBannerLink())) {

                    banner.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (Connectivity.isOnline(ScillaApplication.getAppContext())) {

                                AnalyticsUtils.logAnalyticsEvent(RideDetailActivity.this, "adv", "click", "rideDetailAdvClick/" + adv.getId());

                                // The click goes through the server's tracking path, which gets
                                // the ad id, the target link and the device's ANDROID_ID.
                                String url = getString(R.string.server_url) + String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s", adv.getId(), adv.getBannerLink(), Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));

                                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                builder.setToolbarColor(ContextCompat.getColor(RideDetailActivity.this, R.color.white));

                                builder.addDefaultShareMenuItem();
                                CustomTabsIntent customTabsIntent = builder.build();
                                // If no custom tab handler is available, the fallback opens the
                                // URL with a plain ACTION_VIEW intent.
                                CustomTabActivityHelper.openCustomTab(RideDetailActivity.this, customTabsIntent, Uri.parse(url), new CustomTabActivityHelper.CustomTabFallback() {

                                    @Override
                                    public void openUri(Activity activity, Uri uri) {

                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        activity.startActivity(intent);
                                    }
                                });
                            } else {

                                Toast.makeText(ScillaApplication.getAppContext(), R.string.toast_text_no_internet_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {

                    // Drops any click listener left from an earlier ad that had a link.
                    banner.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public void onAdvServiceError(String message) {

        // On an ad service error the banner shows the local placeholder instead of staying empty.
        banner.setVisibility(View.VISIBLE);
        banner.setImageResource(R.drawable.ads_placeholder);
    }
}
