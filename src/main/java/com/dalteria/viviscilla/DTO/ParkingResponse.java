/*
 * Carries one Parking row under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Parking;

public class ParkingResponse {

    private Parking data;

    public Parking getData() {
        return data;
    }

}
