/*
 * Contract for loading the vehicles list with a Context; OnVehiclesReady receives a List of
 * Vehicles entities on success or an error message string.
 */
package com.dalteria.viviscilla.apiCommunication.services.vehicles.get;

import android.content.Context;
import com.dalteria.viviscilla.dao.Vehicles;
import java.util.List;

public interface OnVehiclesReadyCallback {

    void getVehicles(Context context, OnVehiclesReady listener);

    interface OnVehiclesReady {
        void OnVehiclesSuccess(List<Vehicles> vehicles);

        void OnVehiclesServiceError(String error);
    }
}
