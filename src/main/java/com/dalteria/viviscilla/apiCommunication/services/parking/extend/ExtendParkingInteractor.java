/*
 * Asks the server to extend an existing parking session and returns the updated Parking to an
 * OnExtendParkingReady listener. extendParking builds a per-parking relative URL and sends it with
 * the time value through ApiService.extendParking. The Retrofit callback passes on the body's
 * Parking on success, or a parsed error or failure text otherwise.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.extend;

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

public class ExtendParkingInteractor implements OnExtendParkingReadyCallback {

    public ExtendParkingInteractor() { }

    public void extendParking(final Context context, long id, long time, final OnExtendParkingReady listener) {
        // %s formats the long id as a decimal, so id 42 gives "api/v2/parking/42/extend".
        String url = String.format("api/v2/parking/%s/extend", id);
        Call<ParkingResponse> call = ServiceGenerator.createService(ApiService.class).extendParking(url, time);
        call.enqueue(new Callback<ParkingResponse>() {
            @Override
            public void onResponse(Call<ParkingResponse> call, Response<ParkingResponse> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        // A 412 response also opens an error dialog on the context before the
                        // listener hears of it. Every error with a body still reaches
                        // OnExtendServiceError.
                        if (response.code() == 412)
                            ApiErrorUtils.showDialog(context, errorResponse.getError());
                        listener.OnExtendServiceError(errorResponse.getError());
                    }
                } else {
                    Parking parking = response.body().getData();
                    listener.OnExtendSuccess(parking);
                }

            }

            @Override
            public void onFailure(Call<ParkingResponse> call, Throwable t) {
                // Transport failures skip the dialog and pass only the throwable's text to the
                // listener.
                Log.d("onFailure", t.toString());
                listener.OnExtendServiceError(t.toString());
            }

        });
    }
}
