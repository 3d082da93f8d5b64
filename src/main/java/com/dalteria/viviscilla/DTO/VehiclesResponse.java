/*
 * Carries a list of Vehicles rows under data, exposed only through getData.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Vehicles;
import java.util.List;

public class VehiclesResponse {

    private List<Vehicles> data;

    public List<Vehicles> getData() {
        return data;
    }

}
