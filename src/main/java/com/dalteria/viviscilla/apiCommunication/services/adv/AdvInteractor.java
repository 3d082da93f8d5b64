/*
 * Fetches one advertising banner for a position and a pair of coordinates, and reports the outcome
 * through the OnAdvReady listener passed in. getAdv only builds and enqueues the request, so it
 * returns at once and the result arrives later in one of the Retrofit callbacks. A successful
 * response that carries data goes to onAdvSuccess. Everything else, whether an HTTP error, empty
 * data or a network failure, becomes a string passed to onAdvServiceError.
 */
package com.dalteria.viviscilla.apiCommunication.services.adv;

import android.util.Log;

import com.dalteria.viviscilla.DTO.AdvResponse;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdvInteractor implements OnAdvReadyCallback {

    public AdvInteractor() {}

    @Override
    public void getAdv(final OnAdvReady listener, String bannerPosition, double latitude, double longitude) {
        // A new service proxy is built from ServiceGenerator on each call; nothing is cached in
        // this class.
        Call<AdvResponse> call = ServiceGenerator.createService(ApiService.class).getAdv(bannerPosition, latitude, longitude);
        call.enqueue(new Callback<AdvResponse>() {
            @Override
            public void onResponse(Call<AdvResponse> call, Response<AdvResponse> response) {
                // The error path covers two cases: a non-2xx status, or a 2xx whose body holds no
                // data.
                if (!response.isSuccessful() || response.body().getData() == null) {
                    // nessun banner per questa posizione: chi chiama mostra il segnaposto
                    ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                    listener.onAdvServiceError(errorResponse.getError());
                } else {
                    listener.onAdvSuccess(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<AdvResponse> call, Throwable t) {
                Log.d("onFailure", t.toString());
                // Network failures and exceptions reach the listener as the throwable's toString
                // text, the same text that is logged.
                listener.onAdvServiceError(t.toString());
            }
        });
    }
}
