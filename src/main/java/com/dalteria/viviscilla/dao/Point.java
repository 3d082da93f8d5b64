/*
 * Holds one stored coordinate pair with a nullable zone id; PointDao persists it and selects one
 * zone's points by zoneId.
 */
package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Point {

    /**
     * Null until inserted; PointDao then writes the assigned rowid back here.
     */
    private Long id;
    /**
     * Primitive, so 0.0 when never set; both coordinates map to NOT NULL columns.
     */
    private double latitude;
    private double longitude;
    private Long zoneId;

    public Point() {
    }

    public Point(Long id, double latitude, double longitude, Long zoneId) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoneId = zoneId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

}
