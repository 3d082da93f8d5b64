/*
 * A latitude and longitude pair in double precision, read-only, both 0.0 by default.
 */
package com.dalteria.viviscilla.model;

public class Point {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
