/*
 * Holds a line code as a string, readable but never set here.
 */
package com.dalteria.viviscilla.model;

public class Line {

    private String code;

    public String getCode() {
        return code;
    }

}
