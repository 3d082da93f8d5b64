/*
 * Fetches the account balance asynchronously and reports the outcome to an OnBalanceReady
 * listener. getBalance enqueues the ApiService request, and the Retrofit callback sends the body's
 * data string to OnBalanceSuccess. A parsed server error or a transport failure's text goes to
 * OnBalanceServiceError instead.
 */
package com.dalteria.viviscilla.apiCommunication.services.balance;

import android.content.Context;
import android.util.Log;

import com.dalteria.viviscilla.DTO.BalanceResponse;
import com.dalteria.viviscilla.DTO.ErrorResponse;
import com.dalteria.viviscilla.apiCommunication.ApiService;
import com.dalteria.viviscilla.apiCommunication.ServiceGenerator;
import com.dalteria.viviscilla.utils.ApiErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BalanceInteractor implements OnBalanceReadyCallback {

    public BalanceInteractor() {}

    public void getBalance(final Context context, final OnBalanceReady listener) {
        Call<BalanceResponse> call = ServiceGenerator.createService(ApiService.class).getBalance();
        call.enqueue(new Callback<BalanceResponse>() {
            @Override
            public void onResponse(Call<BalanceResponse> call, Response<BalanceResponse> response) {
                // A non-2xx status reaches the listener only when an error body exists. That body
                // is decoded by ApiErrorUtils.parseError, and its error text is passed on.
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        // HTTP 412 (Precondition Failed) also shows the error in a dialog on the
                        // passed context before the listener is told. Other codes only notify the
                        // listener.
                        if (response.code() == 412)
                            ApiErrorUtils.showDialog(context, errorResponse.getError());
                        listener.OnBalanceServiceError(errorResponse.getError());
                    }
                } else {
                    String balance = response.body().getData();
                    listener.OnBalanceSuccess(balance);
                }

            }

            @Override
            public void onFailure(Call<BalanceResponse> call, Throwable t) {
                // Transport or conversion failures are logged under the tag "onFailure". They are
                // forwarded as the throwable's toString, which joins its class name and message.
                Log.d("onFailure", t.toString());
                listener.OnBalanceServiceError(t.toString());
            }

        });
    }
}
