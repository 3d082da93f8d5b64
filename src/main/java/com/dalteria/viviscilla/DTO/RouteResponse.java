/*
 * Carries one Shape under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.Shape;

public class RouteResponse {

    private Shape data;

    public Shape getData() {
        return data;
    }

}
