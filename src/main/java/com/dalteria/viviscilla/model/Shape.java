/*
 * Holds a list of Point values, read-only here.
 */
package com.dalteria.viviscilla.model;

import java.util.List;

public class Shape {

    private List<Point> points;

    public List<Point> getPoints() {
        return points;
    }

}
