/* STAND-IN di Google Maps (vedi GoogleMap.java): solo ciò che l'app chiama. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((map, current) -> new CameraPosition(target, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((map, current) -> new CameraPosition(target, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((map, current) -> new CameraPosition(current.target, Math.min(MAX_ZOOM, current.zoom + 1)));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((map, current) -> position);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before layout this fits to a fixed 320x470 size, where Google Maps throws because the
        // map has no size yet.
        return new CameraUpdate((map, current) -> fit(bounds, map.width(), map.height(), padding));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((map, current) -> fit(bounds, width, height, padding));
    }

    /** Lo zoom più alto a cui i limiti stanno nell'area data, meno il margine. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double w = Math.max(1, width - 2 * padding);
        double h = Math.max(1, height - 2 * padding);
        float zoom = MAX_ZOOM;
        // Zoom drops in whole steps, a coarser fit than Google Maps, which allows fractional zoom.
        while (zoom > 0) {
            double world = Projection.worldSize(zoom);
            double spanX = Projection.x(bounds.northeast.longitude, world) - Projection.x(bounds.southwest.longitude, world);
            double spanY = Projection.y(bounds.southwest.latitude, world) - Projection.y(bounds.northeast.latitude, world);
            if (spanX <= w && spanY <= h) {
                break;
            }
            zoom--;
        }
        return new CameraPosition(bounds.getCenter(), zoom);
    }
}
