/*
 * Looks up a zone from an id, a code and optional coordinates through the API service and answers
 * through the OnZoneReady listener. The call is enqueued, so getZone returns immediately and the
 * listener is invoked later from the Retrofit callbacks. The Context is used only to show a dialog
 * when the server answers with status 412.
 */
package com.dalteria.viviscilla.apiCommunication.services.zone.get.zones;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.ZoneResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ZoneInteractor implements OnZoneReadyCallback {

    public ZoneInteractor() {}

    @Override
    public void getZone(final Context context, final OnZoneReady listener, long id, String code, Double latitude, Double longitude) {
        // All four arguments go straight into the request; null coordinates are passed on as they
        // are.
        Call<ZoneResponse> call = ServiceGenerator.createService(ApiService.class).getZone(id, code, latitude, longitude);
        call.enqueue(new Callback<ZoneResponse>() {
            @Override
            public void onResponse(Call<ZoneResponse> call, Response<ZoneResponse> response) {
                // A non-2xx response is handled only when it has an error body; when the error
                // body is null, neither listener method is called.
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        // For status 412 a dialog is shown through the captured Context before the
                        // error reaches the listener, so that Context must still be usable when
                        // the response arrives.
                        if (response.code() == 412)
                            ApiErrorUtils.showDialog(context, errorResponse.getError());
                        listener.OnZoneServiceError(errorResponse.getError());
                    }
                } else {
                    // The data is passed on unchecked, so the listener may receive null if the
                    // body has no data.
                    listener.OnZoneSuccess(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<ZoneResponse> call, Throwable t) {
                Log.d("onFailure", t.toString());
                listener.OnZoneServiceError(t.toString());
            }
        });
    }
}
