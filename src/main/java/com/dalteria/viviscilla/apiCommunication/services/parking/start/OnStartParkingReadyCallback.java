/*
 * Declares no request method, only OnStartParkingReady, whose callbacks deliver the started
 * Parking or an error message.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.start;

import com.dalteria.viviscilla.dao.Parking;

public interface OnStartParkingReadyCallback {

    interface OnStartParkingReady {
        void OnStartSuccess(Parking parking);

        void OnStartServiceError(String error);
    }
}
