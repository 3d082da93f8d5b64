/* STAND-IN di Google Maps (vedi GoogleMap.java): solo ciò che l'app chiama. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Proiezione di Mercatore semplice: 256 * 2^zoom pixel per il mondo, centrata sulla camera. */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double x(double longitude, double world) {
        return (longitude + 180) / 360 * world;
    }

    static double y(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    /**
     * Uses only target and zoom; Google Maps also applies the camera's bearing and tilt.
     */
    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom);
        double dx = x(location.longitude, world) - x(camera.target.longitude, world);
        double dy = y(location.latitude, world) - y(camera.target.latitude, world);
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom);
        double px = x(camera.target.longitude, world) + point.x - width / 2.0;
        double py = y(camera.target.latitude, world) + point.y - height / 2.0;
        double longitude = px / world * 360 - 180;
        double n = Math.PI - 2 * Math.PI * py / world;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    /**
     * Gives only the bounds; the Google Maps region also carries its four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(0, height));
        LatLng ne = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
