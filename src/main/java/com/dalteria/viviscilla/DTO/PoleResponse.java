/*
 * Carries the Pole list that SplashScreenActivity writes into the local Pole table.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Pole;
import java.util.List;

public class PoleResponse {

    private List<Pole> data;

    public List<Pole> getData() {
        return data;
    }

}
