/*
 * Contract for terminating the parking with the given id; OnTerminateParkingReady receives the
 * resulting Parking entity or an error message string on failure.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.terminate;

import android.content.Context;
import com.dalteria.viviscilla.dao.Parking;

public interface OnTerminateParkingReadyCallback {

    void terminateParking(Context context, long id, OnTerminateParkingReady listener);

    interface OnTerminateParkingReady {
        void OnTerminateSuccess(Parking parking);

        void OnTerminateServiceError(String error);
    }
}
