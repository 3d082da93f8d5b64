/*
 * Lets the user pick a parking position on a map, finds which stored zone polygon contains it, and
 * hands the position, zone, vehicle and address to the parent fragment. onCreate picks a starting
 * point from AddressDataSingleton, the device location or the PIAZZAITALIA fallback. onCreateView
 * wires the views and requests the map, and onMapReady loads zone polygons from the database,
 * draws them and evaluates that starting point. Map taps, address searches and the location button
 * each move currentLatLng and the single marker, then recheck containment. The continue button is
 * enabled only inside a zone while a vehicle name is shown; it fetches the zone from the service,
 * saves it, fills the singleton and signals the parent.
 */
package com.dalteria.viviscilla.mainFragment.parking.Fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.PolyUtil;
import com.dalteria.viviscilla.DatabaseManager.DatabaseManager;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.apiCommunication.services.zone.get.zones.OnZoneReadyCallback;
import com.dalteria.viviscilla.apiCommunication.services.zone.get.zones.ZoneInteractor;
import com.dalteria.viviscilla.dao.Point;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.dao.Zone;
import com.dalteria.viviscilla.mainFragment.parking.AddressDataSingleton;
import com.dalteria.viviscilla.mainFragment.parking.NewParkingFragment;
import com.dalteria.viviscilla.mainFragment.parking.OnButtonClick;
import com.dalteria.viviscilla.utils.Connectivity;
import com.dalteria.viviscilla.utils.GeoCoderManager;
import com.dalteria.viviscilla.utils.LocationTracker;
import com.dalteria.viviscilla.utils.SharedPreference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used as a child of NewParkingFragment. The callback from getMapAsync lands in onMapReady.
 */
public class PositionFragment extends Fragment implements OnMapReadyCallback {
    private TextView vehicleName;
    private ImageView editVehicle;
    private RelativeLayout back;
    private FloatingActionButton fab;
    private Button goContinue;
    private TextView zone;
    private SearchView address;
    private LocationTracker locationTracker;
    private GeoCoderManager geoCoderManager;
    /**
     * The point being evaluated, shared by every handler. Zone checks and createMarker read it,
     * and the continue handler stores the marker position taken from it.
     */
    private LatLng currentLatLng;
    private GoogleMap googleMap;
    private Vehicles vehicle;
    private OnButtonClick.OnButtonClickListener mOnButtonClickListener;
    private SupportMapFragment mapFragment;
    /**
     * Set in onCreateView so that setUserVisibleHint touches views only after they exist.
     */
    boolean isFragmentLoaded = false;
    private DatabaseManager databaseManager;
    /**
     * The zone that was last matched, or the one restored from the singleton. Its id and code are
     * sent when continue is pressed.
     */
    private Zone zoneSelected;
    /**
     * Maps each zone code to its polygon vertices. It is filled only in onMapReady, so zone checks
     * made before the map is ready find nothing and leave continue disabled.
     */
    private HashMap<String, List<LatLng>> polygons = new HashMap<>();
    /**
     * Fallback location with an empty provider name. Its coordinates are set in onCreate.
     */
    private Location PIAZZAITALIA = new Location("");
    /**
     * Distance in meters, because Location.distanceBetween reports meters.
     */
    private int RADIUS_PIAZZAITALIA = 10000;
    private ProgressDialog progress;
    /**
     * Holds the single marker, so createMarker can remove the previous one before adding another.
     */
    private Marker currentMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseManager = DatabaseManager.getInstance(getContext());
        PIAZZAITALIA.setLatitude(38.2538499);
        PIAZZAITALIA.setLongitude(15.7155074);
        // The parent must be a NewParkingFragment, otherwise this cast throws ClassCastException.
        mOnButtonClickListener = (NewParkingFragment) getParentFragment();
        locationTracker = new LocationTracker(getContext());
        geoCoderManager = new GeoCoderManager(getContext());
        AddressDataSingleton mAddressDataSingleton = AddressDataSingleton.getInstance();
        // A stored position means the user has already been through this screen, so that point and
        // zone are resumed instead of locating again.
        if (mAddressDataSingleton.getPosition() != null) {
            currentLatLng = new LatLng(mAddressDataSingleton.getPosition().latitude, mAddressDataSingleton.getPosition().longitude);
            zoneSelected = mAddressDataSingleton.getZone();
        } else {
            // A zero latitude or longitude is treated as no fix, so the PIAZZAITALIA fallback is
            // used.
            if (locationTracker.getLatitude() != 0 && locationTracker.getLongitude() != 0) {
                // distanceBetween needs an array of at least one slot; index 0 receives the
                // distance and later slots receive bearings.
                float[] distance = new float[5];
                Location.distanceBetween(locationTracker.getLatitude(), locationTracker.getLongitude(), PIAZZAITALIA.getLatitude(), PIAZZAITALIA.getLongitude(), distance);
                // Example: a fix 15,000 m away is over the 10,000 m radius, so the map starts at
                // PIAZZAITALIA. A fix 3,000 m away is kept as the start.
                if (distance[0] > RADIUS_PIAZZAITALIA) {
                    currentLatLng = new LatLng(PIAZZAITALIA.getLatitude(), PIAZZAITALIA.getLongitude());
                } else {
                    currentLatLng = new LatLng(locationTracker.getLatitude(), locationTracker.getLongitude());
                }
            } else {
                currentLatLng = new LatLng(PIAZZAITALIA.getLatitude(), PIAZZAITALIA.getLongitude());
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        isFragmentLoaded = true;
        View view = inflater.inflate(R.layout.fragment_position, container, false);
        vehicleName = view.findViewById(R.id.vehicle_name);
        editVehicle = view.findViewById(R.id.action_edit);
        back = view.findViewById(R.id.back);
        goContinue = view.findViewById(R.id.go_continue);
        address = view.findViewById(R.id.address);
        zone = view.findViewById(R.id.zone);
        // The map lives in a child fragment of this layout. getMapAsync delivers the GoogleMap to
        // onMapReady, which adds polygons, the marker and the click handling.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnButtonClickListener.onButtonClicked(0);
            }
        });

        goContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection no request is made and only a toast is shown.
                if (Connectivity.isOnline(getContext())) {
                    ZoneInteractor zoneServices = new ZoneInteractor();
                    // Indeterminate and cancelable, so the user can dismiss it while the request
                    // runs.
                    progress = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);
                    zoneServices.getZone(getContext(), new OnZoneReadyCallback.OnZoneReady() {
                        @Override
                        public void OnZoneSuccess(Zone zone) {
                            progress.dismiss();
                            zoneSelected = zone;
                            // Persists the zone returned by the service, replacing any stored row
                            // with the same key, so later getZoneByCode lookups see fresh data.
                            databaseManager.getDaoSession().insertOrReplace(zoneSelected);
                            AddressDataSingleton mAddressDataSingleton = AddressDataSingleton.getInstance();
                            try {
                                // Reverse-geocodes the marker position. If the geocoder fails, the
                                // text currently in the search box is stored as the address.
                                mAddressDataSingleton.setAddress(geoCoderManager.getAddressFromLatLng(currentMarker.getPosition()));
                            } catch (IOException e) {
                                mAddressDataSingleton.setAddress(address.getQuery().toString());
                                e.printStackTrace();
                            }
                            mAddressDataSingleton.setZone(zoneSelected);
                            mAddressDataSingleton.setVehicle(vehicle);
                            mAddressDataSingleton.setPosition(currentMarker.getPosition());
                            // Signals the parent with index 2 once the singleton holds the
                            // address, zone, vehicle and position.
                            mOnButtonClickListener.onButtonClicked(2);
                        }

                        @Override
                        public void OnZoneServiceError(String error_message) {
                            progress.dismiss();
                            // A null message from the service falls back to the generic error
                            // string.
                            String error = error_message == null ? getString(R.string.error) : error_message;
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }, zoneSelected.getId(), zoneSelected.getCode(), null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });

        address.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submit first resets the UI to the disabled "zone free" state. Only a
                // geocoded point inside a zone turns it back on.
                if (Connectivity.isOnline(getContext())) {
                    zone.setVisibility(View.GONE);
                    goContinue.setEnabled(false);
                    goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    goContinue.setText(getString(R.string.zone_free));
                    goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_white_whit_border));

                    try {
                        // If the query resolves to no point, the UI stays reset and the marker
                        // remains where it was.
                        LatLng latlng = geoCoderManager.getLatLngFromAddress(query);
                        if (latlng != null) {
                            currentLatLng = latlng; // la posizione cercata, ripresa quando la scheda torna visibile
                            String new_address = geoCoderManager.getAddressFromLatLng(latlng);
                            // Passing false replaces the text without submitting again, so this
                            // listener is not re-entered.
                            address.setQuery(new_address, false);
                            goContinue.setEnabled(false);
                            goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                            goContinue.setText(getString(R.string.zone_free));
                            goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                            goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_white_whit_border));


                            // The loop does not break. If a point lies in several polygons, the
                            // last match in HashMap iteration order sets the label and
                            // zoneSelected, and that order is unspecified.
                            for (Map.Entry<String, List<LatLng>> entry : polygons.entrySet()) {
                                String zoneName = entry.getKey();
                                List<LatLng> points = entry.getValue();
                                // An empty vehicle name keeps continue disabled even inside a
                                // zone. That happens when no vehicle could be loaded.
                                if (PolyUtil.containsLocation(latlng, points, false) && !vehicleName.getText().toString().isEmpty()) {
                                    goContinue.setEnabled(true);
                                    goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                    goContinue.setText(getString(R.string.go_continue));
                                    goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                                    goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                                    zone.setVisibility(View.VISIBLE);
                                    zone.setText(zoneName);
                                    zoneSelected = databaseManager.getZoneByCode(zoneName);
                                    //TODO: Cambia colore del background
                                }
                            }

                            createMarker(latlng);
                        }
                    } catch (IOException e) {
                        Toast.makeText(getContext(), getString(R.string.no_position), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });


        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the tracker has no location, currentLatLng keeps its previous value and is
                // re-evaluated as it is.
                Location location = locationTracker.getLocation();
                if (location != null) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                }

                zone.setVisibility(View.GONE);
                goContinue.setEnabled(false);
                goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                goContinue.setText(getString(R.string.zone_free));
                goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_white_whit_border));


                for (Map.Entry<String, List<LatLng>> entry : polygons.entrySet()) {
                    String zoneName = entry.getKey();
                    List<LatLng> points = entry.getValue();
                    if (PolyUtil.containsLocation(currentLatLng, points, false) && !vehicleName.getText().toString().isEmpty()) {
                        goContinue.setEnabled(true);
                        goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        goContinue.setText(getString(R.string.go_continue));
                        goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                        zone.setVisibility(View.VISIBLE);
                        zone.setText(zoneName);
                        zoneSelected = databaseManager.getZoneByCode(zoneName);
                        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.background_zone);
                        // Color.parseColor needs a string such as "#RRGGBB" and throws
                        // IllegalArgumentException on any other format.
                        drawable.setColor(Color.parseColor(zoneSelected.getColor()));
                        zone.setBackgroundDrawable(drawable);
                    }
                }

                try {
                    // The marker is placed before reverse geocoding, so a geocoder IOException
                    // still leaves it at the new point, with only a toast shown.
                    createMarker(currentLatLng);
                    String new_address = geoCoderManager.getAddressFromLatLng(currentLatLng);
                    address.setQuery(new_address, false);
                    EditText searchEditText = address.findViewById(R.id.search_src_text);
                    // Moves the cursor to the start so the beginning of a long address stays
                    // visible.
                    searchEditText.setSelection(0);
                } catch (IOException e) {
                    Toast.makeText(getContext(), getString(R.string.no_position), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });

        editVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnButtonClickListener.onButtonClicked(0);
            }
        });

        // A stored id of 0 means no favorite vehicle. In that case the last active vehicle becomes
        // the favorite and is saved.
        long vehicleID = SharedPreference.getFavoriteVehicle();
        List<Vehicles> vehicles = databaseManager.getActiveVehicles();
        if (vehicleID == 0 || vehicles.size() == 0) {
            // With no active vehicles the parent is signalled with index 0 and the view returns
            // early. vehicleName stays empty, so continue can never be enabled.
            if (vehicles.size() <= 0) {
                mOnButtonClickListener.onButtonClicked(0);
                return view;
            } else {
                vehicleID = vehicles.get(vehicles.size() - 1).getId();
                SharedPreference.setFavoriteVehicle(vehicleID);
            }
        }

        // load may return null for an id that no longer exists, which leaves the name empty.
        vehicle = DatabaseManager.getInstance(getContext()).getDaoSession().getVehiclesDao().load(vehicleID);
        if (vehicle != null) {
            vehicleName.setText(vehicle.getName());
        }
        return view;
    }


    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs each time the page becomes visible after its view was created. It rereads the
        // favorite vehicle, which may have changed elsewhere, and rechecks currentLatLng against
        // the zones.
        if (isVisibleToUser && isFragmentLoaded) {
            long vehicleID = SharedPreference.getFavoriteVehicle();
            List<Vehicles> vehiclesRealTabella = DatabaseManager.getInstance(getContext()).getActiveVehicles();
            if (vehicleID == 0 || vehiclesRealTabella.size() == 0) {
                if (vehiclesRealTabella.size() <= 0) {
                    // No active vehicles: the shown name and buttons are left as they are.
                    return;
                } else {
                    vehicleID = vehiclesRealTabella.get(vehiclesRealTabella.size() - 1).getId();
                    SharedPreference.setFavoriteVehicle(vehicleID);
                }
            }

            vehicle = DatabaseManager.getInstance(getContext()).getDaoSession().getVehiclesDao().load(vehicleID);

            if (vehicle != null) {
                // isAdded guards getActivity, which is null once the fragment is detached.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vehicleName.setText(vehicle.getName());

                            // Unlike the other handlers, this loop does not first reset the button
                            // and label. It only turns them on for a matching zone.
                            for (Map.Entry<String, List<LatLng>> entry : polygons.entrySet()) {
                                String zoneName = entry.getKey();
                                List<LatLng> points = entry.getValue();
                                if (PolyUtil.containsLocation(currentLatLng, points, false) && !vehicleName.getText().toString().isEmpty()) {
                                    goContinue.setEnabled(true);
                                    goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                                    goContinue.setText(getString(R.string.go_continue));
                                    goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                                    goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                                    zone.setVisibility(View.VISIBLE);
                                    zone.setText(zoneName);
                                    zoneSelected = databaseManager.getZoneByCode(zoneName);
                                    GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.background_zone);
                                    drawable.setColor(Color.parseColor(zoneSelected.getColor()));
                                    zone.setBackgroundDrawable(drawable);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Every stored zone is loaded. A zone without points is neither drawn nor checked. Zones
        // sharing a code are all drawn, but only the last one stays in polygons.
        List<Zone> zones = databaseManager.getDaoSession().getZoneDao().loadAll();
        for (Zone zone : zones) {
            List<LatLng> points = new ArrayList<>();
            for (Point point : zone.getPoints()) {
                points.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            if (points.size() > 0) {
                polygons.put(zone.getCode(), points);
                // Replacing "#" with "0x33" adds an alpha byte. For example, "#FF0000" becomes
                // 0x33FF0000, which is red at 51/255 opacity. This works for six-digit colors;
                // with eight digits the value no longer fits an int and Integer.decode throws.
                googleMap.addPolygon(new PolygonOptions()
                        .strokeColor(Integer.decode(zone.getColor().replace("#", "0x33")))
                        .fillColor(Integer.decode(zone.getColor().replace("#", "0x33")))
                        .addAll(points));
            }
        }

        // Evaluates the start point chosen in onCreate: it resets the button, matches zones, then
        // places the marker and fills the search box.
        if (currentLatLng != null) {
            zone.setVisibility(View.GONE);
            goContinue.setEnabled(false);
            goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            goContinue.setText(getString(R.string.zone_free));
            goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_white_whit_border));


            for (Map.Entry<String, List<LatLng>> entry : polygons.entrySet()) {
                String zoneName = entry.getKey();
                List<LatLng> points = entry.getValue();
                if (PolyUtil.containsLocation(currentLatLng, points, false) && !vehicleName.getText().toString().isEmpty()) {
                    goContinue.setEnabled(true);
                    goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    goContinue.setText(getString(R.string.go_continue));
                    goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                    zone.setVisibility(View.VISIBLE);
                    zone.setText(zoneName);
                    zoneSelected = databaseManager.getZoneByCode(zoneName);
                    GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.background_zone);
                    drawable.setColor(Color.parseColor(zoneSelected.getColor()));
                    zone.setBackgroundDrawable(drawable);
                }
            }

            try {
                // The marker goes first, so a geocoder failure still shows the start point.
                createMarker(currentLatLng);
                String new_address = geoCoderManager.getAddressFromLatLng(currentLatLng);
                address.setQuery(new_address, false);
                EditText searchEditText = address.findViewById(R.id.search_src_text);
                searchEditText.setSelection(0);
            } catch (IOException e) {
                Toast.makeText(getContext(), getString(R.string.no_position), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }


        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                currentLatLng = point; // la posizione scelta, ripresa quando la scheda torna visibile
                zone.setVisibility(View.GONE);
                goContinue.setEnabled(false);
                goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                goContinue.setText(getString(R.string.zone_free));
                goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_white_whit_border));


                for (Map.Entry<String, List<LatLng>> entry : polygons.entrySet()) {
                    String zoneName = entry.getKey();
                    List<LatLng> points = entry.getValue();
                    // Uses the tapped point directly; currentLatLng was set to the same value
                    // above.
                    if (PolyUtil.containsLocation(point, points, false) && !vehicleName.getText().toString().isEmpty()) {
                        goContinue.setEnabled(true);
                        goContinue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        goContinue.setText(getString(R.string.go_continue));
                        goContinue.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        goContinue.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.background_button_login));
                        zone.setVisibility(View.VISIBLE);
                        zone.setText(zoneName);
                        zoneSelected = databaseManager.getZoneByCode(zoneName);
                        GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.background_zone);
                        drawable.setColor(Color.parseColor(zoneSelected.getColor()));
                        zone.setBackgroundDrawable(drawable);
                    }
                }

                // Reverse geocoding runs only online. Offline, the marker still moves and the
                // search box keeps its old text.
                if (Connectivity.isOnline(getContext())) {

                    try {
                        createMarker(point);
                        String new_address = geoCoderManager.getAddressFromLatLng(point);
                        address.setQuery(new_address, false);
                        EditText searchEditText = address.findViewById(R.id.search_src_text);
                        searchEditText.setSelection(0);
                    } catch (IOException e) {
                        Toast.makeText(getContext(), getString(R.string.no_position), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } else {
                    createMarker(point); // il segnaposto segue la zona scelta anche senza indirizzo
                    Toast.makeText(getContext(), getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The blue my-location layer is shown only if fine or coarse location permission is
        // already granted. Nothing here requests it.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // The built-in recenter button is hidden; the fab does that job and also rechecks zones
        // and the address.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);


    }

    /**
     * Keeps at most one marker: it removes the previous one, adds the new one and remembers it. It
     * then pans to the point at the current zoom, so the user's zoom level is kept.
     */
    private void createMarker(LatLng latLng) {
        if (currentMarker != null) {
            currentMarker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_mappa));
        currentMarker = googleMap.addMarker(markerOptions);
        // Reads the zoom from the live camera, so googleMap must already be set by onMapReady.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(googleMap.getCameraPosition().zoom).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    /**
     * Stops location tracking when the fragment pauses. The tracker was created once in onCreate.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationTracker.stopUsingTracker();
    }
}
