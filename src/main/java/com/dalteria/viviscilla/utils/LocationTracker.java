/*
 * Tracks the device position through LocationManager. The constructor registers this object for
 * updates from each enabled provider and seeds the position with the newest last-known fix; each
 * later update replaces it. The position stays null, and the coordinate getters return 0, when
 * there is no permission, service or fix. Updates keep coming until stopUsingTracker is called.
 */
package com.dalteria.viviscilla.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/** Posizione dell'utente dal LocationManager: l'ultima nota e gli aggiornamenti finché serve. */
public class LocationTracker implements LocationListener {

    /**
     * 60,000 ms: together with the 10 m below, updates come no more than once a minute and only
     * after a move of at least 10 metres.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final LocationManager locationManager;
    private Location location;

    public LocationTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without fine or coarse permission, or without the service, nothing is registered and the
        // position stays null.
        if (!allowed || locationManager == null) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Callbacks run on the main looper, so the position is written on the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                // Keeps the newer fix: a GPS fix at time 1000 ms loses to a network fix at 2000
                // ms.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
    }

    public Location getLocation() {
        return location;
    }

    /** 0 se la posizione non è nota. */
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    /**
     * Also returns 0 with no fix; check getLocation for null to tell that apart from a real 0.
     */
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void stopUsingTracker() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any provider's update replaces the stored fix, with no comparison of time or accuracy.
        this.location = location;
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
}
