/*
 * Fetches the details of one parking by id and passes the resulting Parking to an OnParkingReady
 * listener. getParking builds the relative detail URL and enqueues ApiService.getParking with it.
 * The callback then sends a success body, a parsed server error or a transport failure to the
 * listener.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.get_detail;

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

public class ParkingInteractor implements OnParkingReadyCallback {

    public ParkingInteractor() { }

    public void getParking(final Context context, long id, final OnParkingReady listener) {
        // The id is embedded in the path as a decimal, so id 7 yields "api/v2/parking/7/detail".
        String url = String.format("api/v2/parking/%s/detail", id);
        Call<ParkingResponse> call = ServiceGenerator.createService(ApiService.class).getParking(url);
        call.enqueue(new Callback<ParkingResponse>() {
            @Override
            public void onResponse(Call<ParkingResponse> call, Response<ParkingResponse> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        // Only status 412 shows a dialog on the context. Every error with a body,
                        // 412 included, still reaches OnParkingServiceError.
                        if (response.code() == 412)
                            ApiErrorUtils.showDialog(context, errorResponse.getError());
                        listener.OnParkingServiceError(errorResponse.getError());
                    }
                } else {
                    Parking parking = response.body().getData();
                    listener.OnParkingSuccess(parking);
                }

            }

            @Override
            public void onFailure(Call<ParkingResponse> call, Throwable t) {
                // Failures are logged and forwarded as the throwable's class and message.
                Log.d("onFailure", t.toString());
                listener.OnParkingServiceError(t.toString());
            }

        });
    }
}
