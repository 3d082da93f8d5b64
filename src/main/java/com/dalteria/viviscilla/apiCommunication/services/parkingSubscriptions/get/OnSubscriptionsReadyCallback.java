/*
 * Contract for loading the user's parking subscriptions with a Context; OnSubscriptionsReady
 * receives a list of ParkingSubscription entities, or an error message string when the request
 * fails.
 */
package com.dalteria.viviscilla.apiCommunication.services.parkingSubscriptions.get;

import android.content.Context;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import java.util.List;

public interface OnSubscriptionsReadyCallback {

    void getSubscriptions(Context context, OnSubscriptionsReady listener);

    interface OnSubscriptionsReady {
        void OnSubscriptionsSuccess(List<ParkingSubscription> subscriptions);

        void OnSubscriptionsServiceError(String error);
    }
}
