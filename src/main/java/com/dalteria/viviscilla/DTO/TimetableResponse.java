/*
 * Carries one Timetable under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.Timetable;

public class TimetableResponse {

    private Timetable data;

    public Timetable getData() {
        return data;
    }

}
