/*
 * Contract for loading the parkings list with a Context; its nested OnParkingReady receives a List
 * of Parking entities or an error message.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.get;

import android.content.Context;
import com.dalteria.viviscilla.dao.Parking;
import java.util.List;

public interface OnParkingsReadyCallback {

    void getParkings(Context context, OnParkingReady listener);

    interface OnParkingReady {
        void OnParkingsSuccess(List<Parking> parkings);

        void OnParkingsServiceError(String error);
    }
}
