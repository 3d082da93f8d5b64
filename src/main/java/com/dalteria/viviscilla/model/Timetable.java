/*
 * Two lists of time strings, one for business days and one for holidays, both read-only.
 */
package com.dalteria.viviscilla.model;

import java.util.List;

public class Timetable {

    private List<String> business;
    private List<String> holiday;

    public List<String> getBusiness() {
        return business;
    }

    public List<String> getHoliday() {
        return holiday;
    }

}
