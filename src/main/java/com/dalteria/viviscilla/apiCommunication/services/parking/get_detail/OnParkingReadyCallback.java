/*
 * Contract for loading one parking by its id with a Context; OnParkingReady receives that single
 * Parking or an error message string.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.get_detail;

import android.content.Context;
import com.dalteria.viviscilla.dao.Parking;

public interface OnParkingReadyCallback {

    void getParking(Context context, long id, OnParkingReady listener);

    interface OnParkingReady {
        void OnParkingSuccess(Parking parking);

        void OnParkingServiceError(String error);
    }
}
