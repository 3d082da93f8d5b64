/* STAND-IN di Google Maps (vedi GoogleMap.java): solo ciò che l'app chiama. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
