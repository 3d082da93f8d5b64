/*
 * Requests the parking sticker from the server asynchronously and relays the outcome to an
 * OnStickerReady listener. getSticker builds a Retrofit call to a fixed path and enqueues it. The
 * callback then reports the response message on success, or an error string on an HTTP error or a
 * transport failure. A 412 also raises a dialog on the given context before the error is reported.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.sticker;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.GenericResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StickerInteractor implements OntStickerReadyCallback {

    @Override
    public void getSticker(Context context, OnStickerReady listener) {
        ApiService api = ServiceGenerator.createService(ApiService.class);

        String endpoint = "api/v2/parking/sendSticker";
        Call<GenericResponse> call = api.getSticker(
                endpoint
        );

        call.enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                // Unsuccessful responses are reported only when they carry an error body, and the
                // listener receives the parsed error text.
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        switch (response.code()) {
                            // Only 412 gets extra handling; every other error code goes straight
                            // to the listener call below.
                            case 412:
                                ApiErrorUtils.showDialog(context, errorResponse.getError());
                                break;
                        }
                        listener.OnStickerServiceError(errorResponse.getError());
                        return;
                    }
                }
                else {
                    String genericResponse = response.body().getMessage();
                    listener.OnStickerSuccess(genericResponse);
                    return;
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                Log.d("onFailure", t.toString());
                // Network or conversion failures arrive here instead of onResponse, and the
                // listener gets the throwable's toString, which includes its class name.
                listener.OnStickerServiceError(t.toString());
            }
        });
    }

}
