/*
 * Requests the invoice for one parking and reports a plain message back to an OnInvoiceReady
 * listener. getInvoice builds the parking's invoice URL and enqueues ApiService.getInvoice. The
 * callback sends the GenericResponse message on success, or an error text otherwise.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.invoice;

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

public class InvoiceInteractor implements OnInvoiceReadyCallback {

    public InvoiceInteractor() { }

    public void getInvoice(final Context context, long id, final OnInvoiceReady listener) {
        // For id 15 the request path becomes "api/v2/parking/15/invoice".
        String url = String.format("api/v2/parking/%s/invoice", id);
        Call<GenericResponse> call = ServiceGenerator.createService(ApiService.class).getInvoice(url);
        call.enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (!response.isSuccessful()) {
                    if (response.errorBody() != null) {
                        // The server's error body is parsed for its error text. Status 412 also
                        // shows that text in a dialog before the listener is called.
                        ErrorResponse errorResponse = ApiErrorUtils.parseError(response);
                        if (response.code() == 412)
                            ApiErrorUtils.showDialog(context, errorResponse.getError());
                        listener.OnInvoiceServiceError(errorResponse.getError());
                    }
                } else {
                    // Success yields no invoice data here, only the response's message field,
                    // which is what OnInvoiceSuccess receives.
                    String message = response.body().getMessage();
                    listener.OnInvoiceSuccess(message);
                }

            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                Log.d("onFailure", t.toString());
                listener.OnInvoiceServiceError(t.toString());
            }

        });
    }
}
