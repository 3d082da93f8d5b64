/*
 * Loads the vehicle list from the server asynchronously and passes it to an OnVehiclesReady
 * listener. ApiService.getVehicles takes no arguments. On success the callback delivers the data
 * list, and on an HTTP error with a body it delivers the parsed error message, showing a dialog
 * first for a 412. On a transport failure it delivers the throwable's text.
 */
package com.dalteria.viviscilla.apiCommunication.services.vehicles.get;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.VehiclesResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehiclesInteractor implements OnVehiclesReadyCallback {

    @Override
    public void getVehicles(Context context, OnVehiclesReady listener) {
        ApiService api = ServiceGenerator.createService(ApiService.class);

        Call<VehiclesResponse> call = api.getVehicles();

        call.enqueue(new Callback<VehiclesResponse>() {
            @Override
            public void onResponse(Call<VehiclesResponse> call, Response<VehiclesResponse> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        // Only 412 triggers the dialog, and the break leaves the switch so the
                        // error is still passed to the listener.
                        switch (response.code()) {
                            case 412:
                                ApiErrorUtils.showDialog(context, errorResponse.getError());
                                break;
                        }
                        listener.OnVehiclesServiceError(errorResponse.getError());
                        return;
                    }
                }
                else {
                    // The listener gets the data list from the body directly.
                    List<Vehicles> vehicles = response.body().getData();
                    listener.OnVehiclesSuccess(vehicles);
                    return;
                }
            }

            @Override
            public void onFailure(Call<VehiclesResponse> call, Throwable t) {
                // The failure is logged under the onFailure tag and then reported with the same
                // text.
                Log.d("onFailure", t.toString());
                listener.OnVehiclesServiceError(t.toString());
            }
        });
    }

}
