/*
 * Ends a parking session on the server by its id and hands the Parking returned in the response to
 * an OnTerminateParkingReady listener. The call runs asynchronously. HTTP errors with a body are
 * parsed into an error message, and a 412 additionally shows a dialog. Transport failures are
 * reported as the throwable's text.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.terminate;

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

public class TerminateParkingInteractor implements OnTerminateParkingReadyCallback {

    @Override
    public void terminateParking(Context context, long id, OnTerminateParkingReady listener) {
        ApiService api = ServiceGenerator.createService(ApiService.class);

        // The id goes into the path in decimal form, so id 42 yields api/v2/parking/42/terminate.
        String endpoint = String.format("api/v2/parking/%s/terminate", id);
        Call<ParkingResponse> call = api.terminateParking(
                endpoint
        );

        call.enqueue(new Callback<ParkingResponse>() {
            @Override
            public void onResponse(Call<ParkingResponse> call, Response<ParkingResponse> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        switch (response.code()) {
                            // A 412 shows the parsed error in a dialog on the caller's context and
                            // still reaches the listener error call after the switch.
                            case 412:
                                ApiErrorUtils.showDialog(context, errorResponse.getError());
                                break;
                        }
                        listener.OnTerminateServiceError(errorResponse.getError());
                        return;
                    }
                }
                else {
                    // On success the listener receives the data field of the response body rather
                    // than the whole envelope.
                    Parking parking = response.body().getData();
                    listener.OnTerminateSuccess(parking);
                    return;
                }
            }

            @Override
            public void onFailure(Call<ParkingResponse> call, Throwable t) {
                Log.d("onFailure", t.toString());
                listener.OnTerminateServiceError(t.toString());
            }
        });
    }

}
