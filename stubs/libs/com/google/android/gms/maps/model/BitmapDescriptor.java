/* STAND-IN di Google Maps (vedi GoogleMap.java): solo ciò che l'app chiama. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resource;

    BitmapDescriptor(int resource) {
        this.resource = resource;
    }

    /** Il drawable dell'icona (0 = icona predefinita). */
    public int getResource() {
        return resource;
    }
}
