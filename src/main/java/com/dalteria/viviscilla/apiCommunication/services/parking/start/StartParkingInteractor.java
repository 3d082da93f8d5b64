/*
 * Starts a new parking session on the server and returns the created Parking to an
 * OnStartParkingReady listener. startParking passes the vehicle, end date, zone, address,
 * coordinates and sticker flag to ApiService.startParking without checking them. The Retrofit
 * callback sends a success body, a parsed server error or a transport failure to the listener.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.start;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.ParkingResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartParkingInteractor implements OnStartParkingReadyCallback {

    public StartParkingInteractor() { }

    public void startParking(final Context context,
                             long vehicleId, long endDate, long zoneId, String address,
                             double latitude, double longitude, boolean sticker,
                             final OnStartParkingReady listener) {
        // Arguments are forwarded in this order, and ApiService decides how each is encoded into
        // the request.
        Call<ParkingResponse> call = ServiceGenerator.createService(ApiService.class).startParking(vehicleId, endDate, zoneId, address, latitude, longitude, sticker);
        call.enqueue(new Callback<ParkingResponse>() {
            @Override
            public void onResponse(Call<ParkingResponse> call, Response<ParkingResponse> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        // Error bodies are decoded by ApiErrorUtils. A 412 also raises a dialog on
                        // the context before OnStartServiceError is called.
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        if (response.code() == 412)
                            ApiErrorUtils.showDialog(context, errorResponse.getError());
                        listener.OnStartServiceError(errorResponse.getError());
                    }
                } else {
                    Parking parking = response.body().getData();
                    listener.OnStartSuccess(parking);
                }

            }

            @Override
            public void onFailure(Call<ParkingResponse> call, Throwable t) {
                // Failures are logged and reported as the throwable's text.
                Log.d("onFailure", t.toString());
                listener.OnStartServiceError(t.toString());
            }

        });
    }
}
