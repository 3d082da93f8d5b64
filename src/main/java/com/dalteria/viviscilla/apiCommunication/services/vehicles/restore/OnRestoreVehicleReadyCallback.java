/*
 * Contract for restoring the vehicle with the given id; OnRestoreVehicleReady receives a message
 * string on success or an error string.
 */
package com.dalteria.viviscilla.apiCommunication.services.vehicles.restore;

import android.content.Context;

public interface OnRestoreVehicleReadyCallback {

    void restoreVehicle(Context context, long id, OnRestoreVehicleReady listener);

    interface OnRestoreVehicleReady {
        void OnRestoreVehicleSuccess(String message);

        void OnRestoreVehicleReadyServiceError(String error);
    }
}
