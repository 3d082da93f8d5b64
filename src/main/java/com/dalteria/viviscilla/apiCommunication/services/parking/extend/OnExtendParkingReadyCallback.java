/*
 * Contract for extending the parking with the given id to an end date passed as a long;
 * OnExtendParkingReady receives the updated Parking or an error.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.extend;

import android.content.Context;
import com.dalteria.viviscilla.dao.Parking;

public interface OnExtendParkingReadyCallback {

    void extendParking(Context context, long id, long endDate, OnExtendParkingReady listener);

    interface OnExtendParkingReady {
        void OnExtendSuccess(Parking parking);

        void OnExtendServiceError(String error);
    }
}
