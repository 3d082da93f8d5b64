/*
 * Carries the Zone list that SplashScreenActivity stores, together with each zone's points and
 * payment periods.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Zone;
import java.util.List;

public class ZonesResponse {

    private List<Zone> data;

    public List<Zone> getData() {
        return data;
    }

}
