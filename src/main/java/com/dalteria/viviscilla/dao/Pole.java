/*
 * Holds one pole: a numeric code that is also its database key, a name and coordinates. PoleDao
 * stores it, and it can also be written with Java serialization.
 */
package com.dalteria.viviscilla.dao;

import java.io.Serializable;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Pole implements Serializable {

    /**
     * Key; null before insert, after which PoleDao sets it from SQLite's rowid.
     */
    private Long code;
    private String name;
    /**
     * Primitive, so 0.0 when missing; stored in a NOT NULL column.
     */
    private double latitude;
    private double longitude;

    public Pole() {
    }

    public Pole(Long code, String name, double latitude, double longitude) {
        this.code = code;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Long getCode() {
        return code;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

}
