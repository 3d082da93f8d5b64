/*
 * Bundles three separate responses for one ride (its route, pole codes and next transports) into a
 * single value.
 */
package com.dalteria.viviscilla.model;

import com.dalteria.viviscilla.DTO.NextTransportResponse;
import com.dalteria.viviscilla.DTO.PoleCodeResponse;
import com.dalteria.viviscilla.DTO.RouteResponse;

public class RideDetailMerged {

    private RouteResponse route;
    private PoleCodeResponse poleCodes;
    private NextTransportResponse nextTransports;

    public RouteResponse getRoute() {
        return route;
    }

    public PoleCodeResponse getPoleCodes() {
        return poleCodes;
    }

    public NextTransportResponse getNextTransports() {
        return nextTransports;
    }

    /**
     * All three fields are set only here and there are no setters, so the object does not change
     * after construction. Nothing checks the arguments for null.
     */
    public RideDetailMerged(RouteResponse route, PoleCodeResponse poleCodes, NextTransportResponse nextTransports) {
        this.route = route;
        this.poleCodes = poleCodes;
        this.nextTransports = nextTransports;
    }

}
