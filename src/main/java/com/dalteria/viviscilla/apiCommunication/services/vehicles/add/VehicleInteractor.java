/*
 * Registers a new vehicle with the server from a name, a license plate and a sticker flag. It then
 * reports the created Vehicles object or an error to an OnVehicleReady listener. The three values
 * go straight to ApiService.addVehicle, and the reply arrives asynchronously through the enqueued
 * callback.
 */
package com.dalteria.viviscilla.apiCommunication.services.vehicles.add;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.VehicleResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleInteractor implements OnVehicleReadyCallback {

    @Override
    public void addVehicle(Context context, String name, String licensePlate, boolean sticker, OnVehicleReady listener) {
        ApiService api = ServiceGenerator.createService(ApiService.class);

        Call<VehicleResponse> call = api.addVehicle(name, licensePlate, sticker);

        call.enqueue(new Callback<VehicleResponse>() {
            @Override
            public void onResponse(Call<VehicleResponse> call, Response<VehicleResponse> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        // A 412 error is shown to the user in a dialog as well as passed to the
                        // listener, while other codes reach only the listener.
                        switch (response.code()) {
                            case 412:
                                ApiErrorUtils.showDialog(context, errorResponse.getError());
                                break;
                        }
                        listener.OnVehicleServiceError(errorResponse.getError());
                        return;
                    }
                }
                else {
                    // The created vehicle is read from the data field of the response body.
                    Vehicles vehicle = response.body().getData();
                    listener.OnVehicleSuccess(vehicle);
                    return;
                }
            }

            @Override
            public void onFailure(Call<VehicleResponse> call, Throwable t) {
                // On a transport failure the listener receives the throwable's string form as its
                // error message.
                Log.d("onFailure", t.toString());
                listener.OnVehicleServiceError(t.toString());
            }
        });
    }

}
