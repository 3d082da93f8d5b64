/*
 * Contract for deleting the vehicle with the given id; success yields a message string, failure an
 * error string, through OnDeleteVehicleReady.
 */
package com.dalteria.viviscilla.apiCommunication.services.vehicles.delete;

import android.content.Context;

public interface OnDeleteVehicleReadyCallback {

    void deleteVehicle(Context context, long id, OnDeleteVehicleReady listener);

    interface OnDeleteVehicleReady {
        void OnDeleteVehicleSuccess(String message);

        void OnDeleteVehicleReadyServiceError(String error);
    }
}
