/*
 * Carries one Zone row under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Zone;

public class ZoneResponse {

    private Zone data;

    public Zone getData() {
        return data;
    }

}
