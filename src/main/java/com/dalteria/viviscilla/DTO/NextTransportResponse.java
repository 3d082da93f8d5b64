/*
 * Carries a list of Transport objects under data, with only a getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.Transport;
import java.util.List;

public class NextTransportResponse {

    private List<Transport> data;

    public List<Transport> getData() {
        return data;
    }

}
