/*
 * Carries a list of Parking rows under data, exposed only through getData.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Parking;
import java.util.List;

public class ParkingsResponse {

    private List<Parking> data;

    public List<Parking> getData() {
        return data;
    }

}
