/*
 * Fetches parking subscriptions asynchronously and delivers them as a list of ParkingSubscription
 * to an OnSubscriptionsReady listener. No path is built here, because the request comes straight
 * from ApiService.getSubscriptions with no arguments. HTTP errors with a body yield the parsed
 * error message, with a dialog shown first for 412. Transport failures yield the throwable's text.
 */
package com.dalteria.viviscilla.apiCommunication.services.parkingSubscriptions.get;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.DTO.SubscriptionsResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.dao.ParkingSubscription;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionsInteractor implements OnSubscriptionsReadyCallback {

    @Override
    public void getSubscriptions(Context context, OnSubscriptionsReady listener) {
        ApiService api = ServiceGenerator.createService(ApiService.class);

        Call<SubscriptionsResponse> call = api.getSubscriptions();

        call.enqueue(new Callback<SubscriptionsResponse>() {
            @Override
            public void onResponse(Call<SubscriptionsResponse> call, Response<SubscriptionsResponse> response) {
                if (!response.isSuccessful()) {
                    // A failed response without an error body returns from onResponse with no
                    // listener call.
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        switch (response.code()) {
                            case 412:
                                ApiErrorUtils.showDialog(context, errorResponse.getError());
                                break;
                        }
                        listener.OnSubscriptionsServiceError(errorResponse.getError());
                        return;
                    }
                }
                else {
                    // The list is taken from the body's data field and passed on as is, so an
                    // empty list reaches OnSubscriptionsSuccess like any other.
                    List<ParkingSubscription> subscriptions = response.body().getData();
                    listener.OnSubscriptionsSuccess(subscriptions);
                    return;
                }
            }

            @Override
            public void onFailure(Call<SubscriptionsResponse> call, Throwable t) {
                // Transport failures are logged at debug level under the onFailure tag before the
                // listener is told.
                Log.d("onFailure", t.toString());
                listener.OnSubscriptionsServiceError(t.toString());
            }
        });
    }

}
