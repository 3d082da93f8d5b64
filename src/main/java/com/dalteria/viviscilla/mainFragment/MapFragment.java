/*
 * Shows a map of stops (poles) stored in the local database, together with coloured zone polygons,
 * an advertising slot and a shortcut into the parking flow. onAttach picks the location providers;
 * onCreateView opens the database, loads every pole and requests the map asynchronously.
 * onMapReady draws the zones, wires a ClusterManager and resolves a location, then updateMap adds
 * markers for poles within RADIUS_DISPLAY_BUS metres and animates the camera there. Camera
 * listeners are swapped so that later user pans reload poles inside the visible region. A marker
 * tap fetches the pole's lines through Retrofit, and an info-window tap fetches upcoming transits
 * and opens PoleDetailActivity; onResume requests the ad that onAdvSuccess renders.
 */
package com.dalteria.viviscilla.mainFragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.LinesResponse;
import com.dalteria.viviscilla.DTO.NextTransportResponse;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.MainActivity;
import com.dalteria.viviscilla.activity.ParkingDetailActivity;
import com.dalteria.viviscilla.activity.PoleDetailActivity;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.apiCommunication.services.adv.AdvInteractor;
import com.dalteria.viviscilla.apiCommunication.services.adv.OnAdvReadyCallback;
import com.dalteria.viviscilla.app.ScillaApplication;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.dao.Point;
import com.dalteria.viviscilla.dao.Pole;
import com.dalteria.viviscilla.dao.Zone;
import com.dalteria.viviscilla.mainFragment.parking.AddressDataSingleton;
import com.dalteria.viviscilla.model.Adv;
import com.dalteria.viviscilla.model.Line;
import com.dalteria.viviscilla.model.Transport;
import com.dalteria.viviscilla.utils.ActivitiesUtils;
import com.dalteria.viviscilla.utils.AdsUtils;
import com.dalteria.viviscilla.utils.AnalyticsUtils;
import com.dalteria.viviscilla.utils.ApiErrorUtils;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.MapUtils.ClusterRenderer;
import com.dalteria.viviscilla.utils.MapUtils.MarkerItem;
import com.dalteria.viviscilla.utils.SharedPreference;
import com.dalteria.viviscilla.utils.custom_tabs.CustomTabActivityHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapFragment extends Fragment implements
        OnMapReadyCallback,
        LocationListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener, OnAdvReadyCallback.OnAdvReady {

    /**
     * Held only so setRefreshActionButtonState can swap the refresh item's action view; stays null
     * until onCreateOptionsMenu runs, and the spinner calls are no-ops until then.
     */
    private Menu optionsMenu;
    private LocationManager locationManager;
    /**
     * Best provider from onAttach, or from onResume/onRequestPermissionsResult when it was null;
     * tried first whenever a last known location is read.
     */
    private String provider;
    DatabaseManager databaseManager;
    /**
     * Every provider matching an empty Criteria, including disabled ones, walked in order as the
     * fallback when the best provider has no last known location.
     */
    private List<String> providers;

    SupportMapFragment mapFragment;
    GoogleMap googleMap;
    /**
     * Shared between getNextTransports and its callbacks; each call overwrites it, so the
     * callbacks dismiss whichever dialog is current.
     */
    ProgressDialog progress;

    private ClusterManager<MarkerItem> clusterManager;
    ClusterRenderer clusterRenderer;

    /**
     * Loaded once in loadAllPoles and filtered on every pass by updateMap (by distance) and
     * onCameraIdle (by visible bounds).
     */
    List<Pole> poles;

    LatLngBounds.Builder builder;
    /**
     * Read and written by the fab, onMapReady, onLocationChanged, onRequestPermissionsResult and
     * updateMap; onLocationChanged only fills it while it is null, and updateMap may replace it
     * with PIAZZAITALIA.
     */
    Location currentLocation;
    /**
     * While true, updateMap swaps a location farther than RADIUS_PIAZZAITALIA from PIAZZAITALIA
     * for PIAZZAITALIA itself; the fab sets it to false so an explicit recentre uses the real
     * position.
     */
    boolean centerToPiazzaItalia = true;
    /**
     * Metres, because Location.distanceBetween reports metres: only poles within 400 m of the
     * centre get markers in updateMap.
     */
    private int RADIUS_DISPLAY_BUS = 400;
    /**
     * Metres: a location more than 10000 m (10 km) from PIAZZAITALIA is replaced by it while
     * centerToPiazzaItalia holds.
     */
    private int RADIUS_PIAZZAITALIA = 10000;
    /**
     * Coordinates are filled in onCreateView, since Location offers only a provider-name
     * constructor.
     */
    private Location PIAZZAITALIA = new Location("");

    ImageView banner;
    ImageView startParking;
    FloatingActionButton fab;

    private UnifiedNativeAdView unifiedNativeAdView;
    ImageView goToParking;

    LocationTracker locationTracker;
    private AdvInteractor advInteractorImpl;
    private AdView adView;


    /**
     * Turns on options-menu callbacks so onCreateOptionsMenu runs and optionsMenu gets set, then
     * logs the screen view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AnalyticsUtils.trackAnalyticsScreen(getActivity(),
                getString(R.string.map_fragment_tracker));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout and sets the activity title, which requires the host to be a
        // MainActivity or the cast throws.
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        ((MainActivity)getActivity()).setActionBarTitle(true, null);

        databaseManager = DatabaseManager.getInstance(getContext());
        // The database is opened before loadAllPoles here and before the zone query in onMapReady,
        // both of which read through it.
        databaseManager.openWritableDb();

        // Fixed reference point for updateMap's fallback centring; the numbers are used only as
        // stored.
        PIAZZAITALIA.setLatitude(38.2538499);
        PIAZZAITALIA.setLongitude(15.7155074);

        startParking = view.findViewById(R.id.start_parking);
        // startParking is looked up on the line above because showNewsOfVersion toggles its
        // visibility.
        showNewsOfVersion();
        // region ads
        banner = view.findViewById(R.id.banner);
        adView = view.findViewById(R.id.adView);
        // The three ad surfaces (image banner, banner AdView, native ad view) are kept so
        // onAdvSuccess can show one and hide the others.
        unifiedNativeAdView = view.findViewById(R.id.native_ad_view);
        // endregion ads

        loadAllPoles();
            goToParking = view.findViewById(R.id.go_to_parking);

            // Three-way routing: a logged-out user is sent to MainActivity with the parking-menu
            // extra; a logged-in user with an active parking opens its detail screen; otherwise a
            // new parking flow starts in MainActivity.
            goToParking.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!SharedPreference.isUserLogged()) {
                Intent i = new Intent(getContext(), MainActivity.class);
                i.putExtra("com.posytron.atam.to.parking_menu", true);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task, clearing
                // anything above it, instead of stacking a second copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }  else {
                AnalyticsUtils.logAnalyticsEvent(getActivity(), "parking", "parking", "parkingHome");
                Parking currentParking = databaseManager.getActiveParking();
                if (currentParking != null) {
                    Intent intent = new Intent(getContext(), ParkingDetailActivity.class);
                    // The extras carry the parking id and a from-map flag for
                    // ParkingDetailActivity.
                    intent.putExtra("com.posytron.atam.parking_id", currentParking.getId());
                    intent.putExtra("com.posytron.atam.from.map", true);
                    startActivity(intent);
                } else {
                    // Any existing AddressDataSingleton instance is discarded before MainActivity
                    // is started with the parking extra.
                    AddressDataSingleton.deleteInstance();
                    Intent i = new Intent(getContext(), MainActivity.class);
                    i.putExtra("com.posytron.atam.to.parking", true);
                    i.putExtra("com.posytron.atam.from.map", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        }
    });

        fab = view.findViewById(R.id.fab);
        // Recentres on the user: does nothing without a location permission, otherwise reads a
        // last known location and then shows a settings dialog, a toast or the refreshed map.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Cleared before the map is redrawn so updateMap centres on the real position
                    // even when it is more than 10 km from PIAZZAITALIA.
                    centerToPiazzaItalia = false;
                    currentLocation = locationManager.getLastKnownLocation(provider);
                    // Falls back to the first provider in providers that has a cached fix; if none
                    // has one, currentLocation stays null.
                    if (currentLocation == null) {
                        for (String provider : providers) {
                            currentLocation = locationManager.getLastKnownLocation(provider);
                            if (currentLocation != null) {
                                break; // il primo provider con una posizione
                            }
                        }
                    }

                    // Disabled location services take precedence: the dialog is shown even if a
                    // stale cached fix was found above.
                    if (!Connectivity.isLocationEnabled(getContext())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(getString(R.string.alert_text_localization));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Request code 1 returns to onActivityResult, which ignores the
                                // code and redraws the map if location is now enabled.
                                startActivityForResult(intent, 1);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else if (currentLocation == null ) {
                        Toast.makeText(getContext(), getString(R.string.toast_text_localization), Toast.LENGTH_SHORT).show();
                    } else {
                        // The map may still be loading; onMapReady calls updateMap itself once it
                        // is ready.
                        if (googleMap != null) {
                            updateMap(googleMap);
                        }
                    }
                }
            }
        });
        return view;
    }



    private void loadAllPoles() {
        // Poles are read before getMapAsync so the list is filled by the time onMapReady and
        // updateMap iterate it.
        poles = databaseManager.getAllPoles();

        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
        // onMapReady on this fragment is called once the map instance is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Kept in a field so the fab, location and activity-result callbacks can redraw the map
        // later.
        this.googleMap = googleMap;
        /* draw all zone area */
        List<Zone> zoneList = databaseManager.getDaoSession().getZoneDao().loadAll();
        List<LatLng> latLngList;
        for (Zone zone :  zoneList) {
            latLngList = new ArrayList<>();
            for (Point point : zone.getPoints()) {
                latLngList.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            // A zone with no points draws nothing.
            if (latLngList.size() > 0) {
                // The colour string's "#" becomes "0x33", turning a six-digit colour into ARGB
                // with alpha 0x33 (51/255): "#FF0000" becomes 0x33FF0000, a translucent red used
                // for both stroke and fill; a string Integer.decode can't parse into an int throws
                // NumberFormatException.
                googleMap.addPolygon(new PolygonOptions()
                        .strokeColor(Integer.decode(zone.getColor().replace("#", "0x33")))
                        .fillColor(Integer.decode(zone.getColor().replace("#", "0x33")))
                        .addAll(latLngList));
            }
        }

        /* clustering */
        clusterManager = new ClusterManager<>(getContext(), googleMap);
        // The renderer is kept as a field because the item-click listener in updateMap asks it for
        // the Marker drawn for a MarkerItem.
        clusterRenderer = new ClusterRenderer(getContext(), googleMap, clusterManager);
        clusterManager.setRenderer(clusterRenderer);

        // Starts with the custom info window; a cluster click clears it and an item click installs
        // a fresh one.
        googleMap.setInfoWindowAdapter(new InfoWindowAdapter(getContext()));

        // The map hands marker and info-window clicks to the cluster manager, which dispatches
        // them to the cluster and item listeners registered on it.
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener() {
            @Override
            public boolean onClusterClick(Cluster cluster) {
                // Clearing the adapter makes the map fall back to its default info window while a
                // cluster is opened.
                googleMap.setInfoWindowAdapter(null);
                Projection proj = googleMap.getProjection();
                // Projects the cluster position to screen pixels and back to a LatLng, so the
                // camera is centred on the cluster before zooming in one level.
                android.graphics.Point clickLocation = proj.toScreenLocation(cluster.getPosition());
                CameraUpdate newLocation = CameraUpdateFactory.newLatLng(proj.fromScreenLocation(new android.graphics.Point(clickLocation.x, clickLocation.y)));
                googleMap.moveCamera(newLocation);
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                // Returning true consumes the click, so the map's default marker handling doesn't
                // also run.
                return true;
            }
        });

        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<MarkerItem>() {
            @Override
            public void onClusterItemInfoWindowClick(MarkerItem item) {
                // Tapping a pole's info window needs a connection; offline, only a toast appears.
                if (Connectivity.isOnline(getContext())) {
                    Pole pole = item.getPole();
                    // The event label uses the pole code minus 4000000: code 4000123 is logged as
                    // "stopDetail/123".
                    AnalyticsUtils.logAnalyticsEvent(getActivity(), "timetables", "stopDetail", "stopDetail/"+(pole.getCode() - 4000000));
                    getNextTransports(pole);
                } else {
                    Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        /* center to current location */
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only fine location is requested, with code 1; onRequestPermissionsResult re-checks
            // the permissions itself instead of reading grantResults.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Same lookup as the fab: best provider first, then the first other provider with a
            // cached fix.
            currentLocation = locationManager.getLastKnownLocation(provider);
            if (currentLocation == null) {
                for (String provider : providers) {
                    currentLocation = locationManager.getLastKnownLocation(provider);
                    if (currentLocation != null) {
                        break; // il primo provider con una posizione
                    }
                }
            }

            // Shows the blue-dot layer but hides its built-in button, since the fab does the
            // recentring.
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Called even when no fix was found; updateMap then just shows a toast.
            updateMap(googleMap);
        }
    }

    /**
     * Fetches upcoming transits for one pole and opens PoleDetailActivity with them, or explains
     * why not.
     */
    private void getNextTransports(Pole pole) {
        // Indeterminate and cancelable; it is dismissed when the response or failure arrives.
        progress = ProgressDialog.show(getContext(),
                getString(R.string.app_name),
                getString(R.string.loading),
                true,
                true);
        // Relative endpoint path with the raw pole code inserted, e.g. code 4000123 gives
        // "atam/pole/4000123/next-transit".
        String code =  String.format("atam/pole/%s/next-transit", pole.getCode());
        ApiService service =
                ServiceGenerator.createService(ApiService.class);
        Call<NextTransportResponse> call = service.getTransports(code);

        // Runs asynchronously; Retrofit on Android delivers both callbacks on the main thread, so
        // UI calls inside are allowed.
        call.enqueue(new Callback<NextTransportResponse>() {
            @Override
            public void onResponse(Call<NextTransportResponse> call, Response<NextTransportResponse> response) {

                /**
                 *  Ensure that when the response returns we dismiss the dialog immediately
                 */
                if (progress != null) {
                    // The dialog is dismissed before the isAdded check so it can't stay on screen
                    // after the user has left.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                if (!isAdded()) {
                    return; // l'utente ha lasciato la mappa
                }
                // A 412 with an error body is parsed and shown as a dialog with the server's
                // message; any other unsuccessful response only shows a generic toast.
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        if (response.code() == 412) {
                            ErrorResponse error = ApiErrorUtils.parseError(response);
                            ApiErrorUtils.showDialog(getContext(), error.getError());
                        } else {
                            Toast.makeText(
                                    getContext(),
                                    getResources().getString(R.string.generic_error),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        Toast.makeText(
                                getContext(),
                                getResources().getString(R.string.generic_error),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    return;
                } else {
                    NextTransportResponse resp = response.body();
                    // An empty data list leads to the "no rides" dialog further down.
                    List<Transport> transportList = resp.getData();
                    if (transportList.size() > 0) {
                        // Copied into an ArrayList so it can be stored with putSerializable, which
                        // needs a Serializable value.
                        List<Transport> transports = new ArrayList<>();
                        for (Transport transport : transportList) {
                            transports.add(transport);
                        }
                        if (transports.size() > 0) {
                            // Built with the application context, and started only while the
                            // fragment is still attached.
                            Intent intent = new Intent(ScillaApplication.getAppContext(), PoleDetailActivity.class);
                            Bundle b = new Bundle();
                            b.putSerializable("TRANSPORT", (ArrayList<Transport>) transports);
                            b.putSerializable("POLE", pole);
                            intent.putExtras(b);
                            if (isAdded()) {
                                startActivity(intent);
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(getString(R.string.no_rides));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(getString(R.string.no_rides));
                        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }
            @Override
            public void onFailure(Call<NextTransportResponse> call, Throwable t) {
                // On a network failure the toast and dismissal are skipped once the fragment is
                // detached.
                Log.d("onFailure", t.toString());
                if (isAdded()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                }
            }
        });
    }


    /**
     * Rebuilds the markers around currentLocation: clears the cluster, picks the centre, adds
     * poles within RADIUS_DISPLAY_BUS, registers the marker-tap handler and animates there after a
     * short delay. Without a location it only shows a toast.
     */
    private void updateMap(final GoogleMap googleMap) {
        clusterManager.clearItems();
        clusterManager.cluster();
        // The cluster manager takes camera-idle events during this programmatic move; the
        // move-started listener is restored only when the animation finishes, so the animation
        // itself does not re-trigger onCameraIdle.
        googleMap.setOnCameraMoveStartedListener(null);
        googleMap.setOnCameraIdleListener(clusterManager);

        builder = new LatLngBounds.Builder();
        if (currentLocation != null) {
            // Example: a fix 25 km from PIAZZAITALIA exceeds 10000 m, so the map centres on
            // PIAZZAITALIA; a fix 3 km away is kept.
            if (centerToPiazzaItalia) {
                float[] distance = new float[5];
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), PIAZZAITALIA.getLatitude(), PIAZZAITALIA.getLongitude(), distance);
                if (distance[0] > RADIUS_PIAZZAITALIA) {
                    currentLocation = PIAZZAITALIA;
                }
            }

            // The spinner stays on until the delayed camera animation finishes.
            setRefreshActionButtonState(true);
            builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));

            if (poles.size() > 0) {
                for (Pole pole: poles) {
                    float[] distance = new float[5];
                    // results[0] receives the straight-line distance in metres; a pole 350 m away
                    // is added, one 450 m away is not.
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), pole.getLatitude(), pole.getLongitude(), distance);

                    if (distance[0] <= RADIUS_DISPLAY_BUS) {
                        MarkerOptions marker = new MarkerOptions()
                                .position(new LatLng(pole.getLatitude(), pole.getLongitude()))
                                .title(pole.getName())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_icon));
                        // Each item carries its Pole so the click listeners can reach the stop's
                        // code and name.
                        MarkerItem offsetItem = new MarkerItem(marker, pole);
                        clusterManager.addItem(offsetItem);
                        builder.include(new LatLng(pole.getLatitude(), pole.getLongitude()));
                    }
                }

            }

            // show marker details
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<MarkerItem>() {
                @Override
                public boolean onClusterItemClick(final MarkerItem clickedItem) {
                    // Restores the custom info window, which a cluster click may have cleared.
                    googleMap.setInfoWindowAdapter(new InfoWindowAdapter(getContext()));
                    final Marker marker = clusterRenderer.getMarker(clickedItem);
                    final Pole pole = clickedItem.getPole();
                    AnalyticsUtils.logAnalyticsEvent(getActivity(), "timetables", "stopPin", "stopPin/"+(pole.getCode() - 4000000));
                    // Resets every rendered marker to the normal icon so only the tapped one
                    // receives the selected icon later.
                    for (Marker m : clusterManager.getMarkerCollection().getMarkers()) {
                        if (clusterManager.getMarkerCollection().getMarkers().contains(m)) {
                            m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_icon));
                        }
                    }
                    Projection proj = googleMap.getProjection();
                    android.graphics.Point location = proj.toScreenLocation(marker.getPosition());
                    // Screen round-trip of the marker position, giving a camera update that
                    // centres on the marker.
                    final CameraUpdate point = CameraUpdateFactory.newLatLng(proj.fromScreenLocation(new android.graphics.Point(location.x, location.y)));

                    setRefreshActionButtonState(true);

                    // e.g. code 4000123 gives "atam/pole/4000123/lines".
                    String code =  String.format("atam/pole/%s/lines", pole.getCode());
                    ApiService service =
                            ServiceGenerator.createService(ApiService.class);
                    Call<LinesResponse> lineResponseCall = service.getLines(code);
                    lineResponseCall.enqueue(new Callback<LinesResponse>() {
                        @Override
                        public void onResponse(Call<LinesResponse> call, Response<LinesResponse> response) {
                            // The spinner is turned off first on every outcome.
                            setRefreshActionButtonState(false);
                            if (!response.isSuccessful()) {
                                if (response.errorBody() != null) {
                                    if (response.code() == 412) {
                                        ErrorResponse error = ApiErrorUtils.parseError(response);
                                        ApiErrorUtils.showDialog(getContext(), error.getError());
                                    } else {
                                        Toast.makeText(
                                                getContext(),
                                                getResources().getString(R.string.generic_error),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(
                                            getContext(),
                                            getResources().getString(R.string.generic_error),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                LinesResponse resp = response.body();
                                List<Line> lines = resp.getData();
                                // Builds a space-separated list of line codes and drops the
                                // trailing space: codes 1 and 12 give "1 12 " and then "1 12". The
                                // tag becomes the code minus 4000000, shown as the stop number in
                                // InfoWindowAdapter.
                                if (lines.size() > 0) {
                                    String snippet = "";
                                    for (Line line: lines) {
                                        snippet+=line.getCode()+" ";
                                    }
                                    marker.setSnippet(snippet.substring(0, snippet.length() - 1));
                                    marker.setTag(String.valueOf(pole.getCode() - 4000000));
                                }
                                // Anchor coordinates are fractions of the marker image, so v = 6
                                // places the info-window anchor six icon heights below the icon's
                                // top.
                                marker.setInfoWindowAnchor(0.5f, 6f);
                                googleMap.animateCamera(point, new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        // Once centred, idle events are ignored so the selected
                                        // marker isn't cleared; the next user move re-enables
                                        // onCameraIdle through onCameraMoveStarted.
                                        googleMap.setOnCameraIdleListener(null);
                                        googleMap.setOnCameraMoveStartedListener(MapFragment.this);
                                        // The marker is highlighted only if it is still in the
                                        // collection; a recluster during the animation may have
                                        // removed it.
                                        if (clusterManager.getMarkerCollection().getMarkers().contains(marker)) {
                                            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_selected));
                                            marker.showInfoWindow();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                        }
                        @Override
                        public void onFailure(Call<LinesResponse> call, Throwable t) {
                            setRefreshActionButtonState(false);
                            Log.d("onFailure", t.toString());
                            // Any exception from building the toast is swallowed, such as the
                            // IllegalStateException getResources throws once the fragment is
                            // detached.
                            try {
                                Toast.makeText(getContext(), getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        }
                    });
                    // Consumes the tap, as noted above.
                    return true;
                }
            });

            // move camera after 200ms
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Street-level zoom 17 on the chosen centre, which may be PIAZZAITALIA.
                    CameraPosition cp = new CameraPosition.Builder()
                            .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                            .zoom(17)
                            .build();
                    googleMap.animateCamera(
                            CameraUpdateFactory.newCameraPosition(cp),
                            new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    // After the move, the clusters are recomputed and
                                    // user-initiated moves can switch idle handling to
                                    // onCameraIdle.
                                    clusterManager.cluster();
                                    googleMap.setOnCameraMoveStartedListener(MapFragment.this);
                                    setRefreshActionButtonState(false);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
            }, 200);
        } else {
            // Reached when no provider yielded a fix.
            Toast.makeText(getContext(), getResources().getString(R.string.toast_text_localization), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new tracker is created on each resume and stopped in onPause; its coordinates go with
        // the ad request.
        locationTracker = new LocationTracker(this.getContext());
        advInteractorImpl = new AdvInteractor();
        advInteractorImpl.getAdv(MapFragment.this, getString(R.string.map_fragment_tracker), locationTracker.getLatitude(), locationTracker.getLongitude());
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // provider can be null if onAttach found no provider; it is chosen again here.
            if (provider == null) {
                Criteria criteria = new Criteria();
                provider = locationManager.getBestProvider(criteria, false);
                providers = locationManager.getProviders(criteria, false);
            }

            // Updates come at most every 60000 ms (one minute) and after at least 500 m of
            // movement; without a cached fix on the best provider, every non-null provider is
            // subscribed.
            if (provider != null && locationManager.getLastKnownLocation(provider) != null) {
                locationManager.requestLocationUpdates(provider, 60000, 500, this);
            } else {
                for (String provider : providers) {
                    if (provider != null)
                        locationManager.requestLocationUpdates(provider, 60000, 500, this);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances onResume: the tracker and this listener are stopped while the fragment is
        // paused.
        locationTracker.stopUsingTracker();
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // removeUpdates is called only while a location permission is still granted.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix matters: once currentLocation is set, later updates don't move the
        // map, and the update is dropped if the map isn't ready.
        if (currentLocation == null) {
            if (googleMap != null) {
                currentLocation = location;
                updateMap(googleMap);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before inflating this fragment's menu, so items aren't
        // duplicated when the menu is rebuilt.
        menu.clear();
        this.optionsMenu = menu;
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the refresh item's action view for a progress layout while loading; does nothing until
     * the menu exists or if it has no refresh item.
     */
    private void setRefreshActionButtonState(final boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Detached so further move starts don't re-register; the idle listener stays on this
        // fragment until a marker tap or updateMap replaces it.
        googleMap.setOnCameraMoveStartedListener(null);
        clusterManager.clearItems();
        // Clustering right after clearing removes the old markers from the screen before the new
        // set is added.
        clusterManager.cluster();

        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        if (poles.size() > 0) {
            for (Pole pole: poles) {
                if (bounds.contains(new LatLng(pole.getLatitude(), pole.getLongitude()))){
                    MarkerOptions marker = new MarkerOptions()
                            .position(new LatLng(pole.getLatitude(), pole.getLongitude()))
                            .title(pole.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapmarker_icon));
                    MarkerItem offsetItem = new MarkerItem(marker, pole);
                    clusterManager.addItem(offsetItem);
                }
            }
        }
        clusterManager.cluster();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // A user move hands idle events back to this fragment, so the visible region is reloaded
        // when the camera stops.
        googleMap.setOnCameraIdleListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the child map fragment each time the fragment starts.
        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is a MainActivity. An empty Criteria has no requirements, and
        // enabledOnly = false lets disabled providers be returned too.
        locationManager = (LocationManager) ((MainActivity)context).getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, false);
        providers = locationManager.getProviders(criteria, false);
    }

    /**
     * Custom info window for pole markers, showing title, line snippet and stop number.
     */
    class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View contentsView;
        private Context context;

        InfoWindowAdapter(Context context) {
            this.context = context;
            // One view is inflated per adapter and reused, so each getInfoWindow call overwrites
            // its texts.
            contentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_content, null);

        }

        @Override
        public View getInfoWindow(Marker marker) {
            TextView textView = ((TextView) contentsView.findViewById(R.id.title));
            textView.setText(marker.getTitle());
            textView = ((TextView) contentsView.findViewById(R.id.snippet));
            textView.setText(marker.getSnippet());
            TextView stop = ((TextView) contentsView.findViewById(R.id.stop));
            // The stop label needs the fragment attached; when detached, the view keeps the
            // previous stop text.
            if (isAdded())
                stop.setText(context.getString(R.string.stop) + marker.getTag());
            return contentsView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (googleMap != null) {
            if (Connectivity.isLocationEnabled(getContext())) {
                updateMap(googleMap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same recovery as the fab, but it first subscribes to updates and then reads the last
        // known location, with the same settings dialog, toast or redraw outcomes.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (provider == null) {
                Criteria criteria = new Criteria();
                provider = locationManager.getBestProvider(criteria, false);
                providers = locationManager.getProviders(criteria, false);
            }

            // A null provider here would make getLastKnownLocation throw, so this relies on
            // onAttach or the block above having found one.
            if (locationManager.getLastKnownLocation(provider) != null) {
                locationManager.requestLocationUpdates(provider, 60000, 500, this);
            } else {
                for (String provider : providers) {
                    if (provider != null) {
                        locationManager.requestLocationUpdates(provider, 60000, 500, this);
                    }
                }
            }

            currentLocation = locationManager.getLastKnownLocation(provider);
            if (currentLocation == null) {
                for (String provider : providers) {
                    currentLocation = locationManager.getLastKnownLocation(provider);
                    if (currentLocation != null) {
                        break; // il primo provider con una posizione
                    }
                }
            }

            if (!Connectivity.isLocationEnabled(getContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setMessage(getString(R.string.alert_text_localization));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 1);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else if (currentLocation == null ) {
                Toast.makeText(getContext(), getString(R.string.toast_text_localization), Toast.LENGTH_SHORT).show();
            } else {
                if (googleMap != null) {
                    updateMap(googleMap);
                }
            }
        }
    }

    @Override
    public void onAdvSuccess(final Adv adv) {
        // Picks one of three presentations from the ad's typology: a native ad, a banner AdView,
        // or an image banner with a tracked link.
        if (isAdded()) {
            AnalyticsUtils.logAnalyticsEvent(getActivity(), "adv", "view", "aroundAdvView/"+adv.getId());
            AnalyticsUtils.logAnalyticsEvent(getActivity(), "adv", "view", "aroundAdvView/"+adv.getId());
            if (adv.getTypology().equals("nativeAdmob")) {
                // fab_margin is read in pixels and divided by the display density, giving dp,
                // which is passed to convertDpToPixel and applied to all four fab margins.
                float marginPx = ActivitiesUtils.convertDpToPixel(getResources().getDimension(R.dimen.fab_margin) / getResources().getDisplayMetrics().density);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                params.setMargins((int) marginPx, (int) marginPx, (int) marginPx, (int) marginPx);
                fab.setLayoutParams(params);

                banner.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);

                AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.ad_native_unit_id))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                                // Fragment no longer attached: release the ad view instead of showing it.
                                if (!isAdded()) {
                                    // The loaded ad is dropped and the native view destroyed when
                                    // the fragment has gone.
                                    unifiedNativeAdView.destroy();
                                    return;
                                }

                                unifiedNativeAdView.setVisibility(View.VISIBLE);
                                // Show the ad.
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
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                // Keeps the fab's other margins and sets only the bottom one from 66 passed
                // through convertDpToPixel.
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) ActivitiesUtils.convertDpToPixel(66));
                fab.setLayoutParams(params);

                banner.setVisibility(View.GONE);
                unifiedNativeAdView.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                adView.loadAd(adRequest);
            } else {
                float marginPx = ActivitiesUtils.convertDpToPixel(getResources().getDimension(R.dimen.fab_margin) / getResources().getDisplayMetrics().density);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                params.setMargins((int) marginPx, (int) marginPx, (int) marginPx, (int) marginPx);
                fab.setLayoutParams(params);
                unifiedNativeAdView.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);

                // Glide loads the banner image into the ImageView and shows the placeholder
                // drawable if loading fails.
                Glide.with(getContext()).load(adv.getBannerImageUrl()).error(R.drawable.ads_placeholder).into(banner);
                banner.setVisibility(View.VISIBLE);
                // With no banner link, the click listener is removed so an older one from a
                // previous ad can't fire.
                if (!TextUtils.isEmpty(adv.getBannerLink())) {
                    banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Connectivity.isOnline(ScillaApplication.getAppContext())) {
                                AnalyticsUtils.logAnalyticsEvent(getActivity(), "adv", "click", "aroundAdvClick/" + adv.getId());
                                // Click-tracking URL: the server base plus the ad id, the
                                // destination link escaped with Uri.encode so its own "?" and "&"
                                // stay inside the redirectTo parameter, and the device's
                                // ANDROID_ID as udid.
                                String finalUrl = getString(R.string.server_url) + String.format("api/v2/adv/tracking/%s/around?redirectTo=%s&udid=%s", adv.getId(), Uri.encode(adv.getBannerLink()), Settings.Secure.getString(ScillaApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));

                                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.white));
                                builder.addDefaultShareMenuItem();
                                CustomTabsIntent customTabsIntent = builder.build();
                                // Opens in a Custom Tab; the fallback opens the same tracking URL
                                // with a plain ACTION_VIEW intent.
                                CustomTabActivityHelper.openCustomTab(
                                        getActivity(), customTabsIntent, Uri.parse(finalUrl), new CustomTabActivityHelper.CustomTabFallback() {
                                            @Override
                                            public void openUri(Activity activity, Uri uri) {
                                                // Here means something is not ok. should open without custom tab view
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                            }
                                        });
                            } else {
                                Toast.makeText(ScillaApplication.getAppContext(),
                                        R.string.toast_text_no_internet_connection,
                                        Toast.LENGTH_SHORT)
                                        .show();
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
    public void onAdvServiceError(String errorMessage) {
        // On an ad service error the banner shows the placeholder image, but only while attached.
        if (isAdded()) {
            banner.setVisibility(View.VISIBLE);
            banner.setImageResource(R.drawable.ads_placeholder);
        }
    }

    /**
     * Shows a top-aligned news dialog once per app version and makes startParking visible while
     * that dialog is open.
     */
    private void showNewsOfVersion() {
        PackageManager manager = getContext().getPackageManager();
        // The OS release string is used as the key only if the package lookup fails.
        String version = Build.VERSION.RELEASE;
        try {
            version = manager.getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // now check preference. if user has seen this version info yet
        if (!SharedPreference.newsOfVersionShowed(version)) {
            startParking.setVisibility(View.VISIBLE);
            // Marked as seen before the dialog appears, so leaving without closing it still counts
            // as shown.
            SharedPreference.setVersionShowed(version);
            LayoutInflater li = getLayoutInflater();
            View v = li.inflate(R.layout.alert_news_version, null);

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setView(v);
            final AlertDialog dialog = alert.create();
            // Window attributes are changed after create(), which is what makes getWindow
            // non-null; the dialog sits at the top with no dimming behind it.
            dialog.getWindow().getAttributes().gravity = Gravity.TOP;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.show();
            ImageView closeImg = v.findViewById(R.id.close);
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // Dismissal by any path, the close icon included, hides startParking again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    startParking.setVisibility(View.GONE);
                }
            });
        }
    }
}
