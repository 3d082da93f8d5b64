/*
 * Contract for adding a vehicle from a name, a licence plate and a sticker flag; OnVehicleReady
 * receives the created Vehicles entity or an error.
 */
package com.dalteria.viviscilla.apiCommunication.services.vehicles.add;

import android.content.Context;
import com.dalteria.viviscilla.dao.Vehicles;

public interface OnVehicleReadyCallback {

    void addVehicle(Context context, String name, String licensePlate, boolean sticker, OnVehicleReady listener);

    interface OnVehicleReady {
        void OnVehicleSuccess(Vehicles vehicle);

        void OnVehicleServiceError(String error);
    }
}
