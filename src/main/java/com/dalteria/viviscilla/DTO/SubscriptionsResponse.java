/*
 * Carries a list of ParkingSubscription rows under data, exposed only through its getter method.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.ParkingSubscription;
import java.util.List;

public class SubscriptionsResponse {

    private List<ParkingSubscription> data;

    public List<ParkingSubscription> getData() {
        return data;
    }

}
