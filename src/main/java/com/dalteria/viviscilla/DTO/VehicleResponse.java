/*
 * Carries one Vehicles row under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Vehicles;

public class VehicleResponse {

    private Vehicles data;

    public Vehicles getData() {
        return data;
    }

}
