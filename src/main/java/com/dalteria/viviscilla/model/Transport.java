/*
 * One vehicle's trip data: line, start and end terminal, time left, arrival time text, route and
 * ride ids, and coordinates. It is Serializable so it can be put in an Intent or Bundle.
 */
package com.dalteria.viviscilla.model;

import java.io.Serializable;

public class Transport implements Serializable {

    private String line;
    private String startTerminal;
    private String terminal;
    /**
     * Integer rather than int, so it can be null, while the primitive fields default to 0.
     */
    private Integer leftTime;
    private String arrivalDateTime;
    private long route;
    private long ride;
    private double latitude;
    private double longitude;

    public String getLine() {
        return line;
    }

    public String getStartTerminal() {
        return startTerminal;
    }

    public String getTerminal() {
        return terminal;
    }

    public Integer getLeftTime() {
        return leftTime;
    }

    public String getArrivalDateTime() {
        return arrivalDateTime;
    }

    public long getRoute() {
        return route;
    }

    public long getRide() {
        return ride;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
