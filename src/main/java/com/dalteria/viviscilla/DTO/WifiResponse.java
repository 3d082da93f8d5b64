/*
 * Carries one Wifi object under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.Wifi;

public class WifiResponse {

    private Wifi data;

    public Wifi getData() {
        return data;
    }

}
