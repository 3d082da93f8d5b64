/*
 * Retrieves a list of Parking records and delivers it to an OnParkingReady listener. getParkings
 * enqueues ApiService.getParkings, and on success the body's list goes to OnParkingsSuccess. A
 * parsed ErrorResponse message or a transport failure's text goes to OnParkingsServiceError. The
 * context is used only to show a dialog for 412 errors.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.get;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.ParkingsResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.Parking;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParkingsInteractor implements OnParkingsReadyCallback {

    public ParkingsInteractor() { }

    public void getParkings(final Context context, final OnParkingReady listener) {
        Call<ParkingsResponse> call = ServiceGenerator.createService(ApiService.class).getParkings();
        call.enqueue(new Callback<ParkingsResponse>() {
            @Override
            public void onResponse(Call<ParkingsResponse> call, Response<ParkingsResponse> response) {
                // A non-2xx status with an error body is decoded by ApiErrorUtils.parseError, and
                // its error text is what the listener receives. With no error body, no listener
                // method is called.
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        if (response.code() == 412)
                            ApiErrorUtils.showDialog(context, errorResponse.getError());
                        listener.OnParkingsServiceError(errorResponse.getError());
                    }
                } else {
                    List<Parking> parkings = response.body().getData();
                    listener.OnParkingsSuccess(parkings);
                }

            }

            @Override
            public void onFailure(Call<ParkingsResponse> call, Throwable t) {
                // Failures are logged, then reported as the throwable's toString.
                Log.d("onFailure", t.toString());
                listener.OnParkingsServiceError(t.toString());
            }

        });
    }
}
