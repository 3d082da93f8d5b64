/*
 * Converts between place names and coordinates with the platform Geocoder, set to the Italian
 * locale. Each method asks for at most one result. It returns null or an empty string when no
 * geocoder backend is present or nothing matches. Lookup I/O failures reach the caller as
 * IOException.
 */
package com.dalteria.viviscilla.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoderManager {

    Geocoder geocoder;

    public GeoCoderManager(Context context) {
        geocoder = new Geocoder(context, Locale.ITALIAN);
    }

    public LatLng getLatLngFromAddress(String addressName) throws IOException {
        if (Geocoder.isPresent()) {
            // Synchronous lookup; the first and only match becomes the LatLng.
            List<Address> address = geocoder.getFromLocationName(addressName, 1);
            if (address != null && address.size() > 0) {
                Address location = address.get(0);
                return new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getAddressFromLatLng(LatLng latLng) throws IOException {
        if (Geocoder.isPresent()) {
            List<Address> address = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (address != null && address.size() > 0) {
                // With maxResults 1, the last element is the same as the first.
                Address location = address.get(address.size()-1);
                StringBuilder result = new StringBuilder();
                // Builds "street, number", e.g. "Via Roma, 12". The number is appended only after
                // a street, so a result with a number but no street yields an empty string.
                if(!(location.getThoroughfare() == null) && !location.getThoroughfare().isEmpty()) {
                    result.append(location.getThoroughfare());
                    if (!(location.getSubThoroughfare() == null) && !location.getSubThoroughfare().isEmpty()) {
                        result.append(", ");
                        result.append(location.getSubThoroughfare());
                    }
                }
                return result.toString();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

}
