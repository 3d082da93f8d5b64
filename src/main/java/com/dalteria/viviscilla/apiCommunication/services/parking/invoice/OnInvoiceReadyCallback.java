/*
 * Contract for requesting an invoice for a parking id; on success the listener gets a message
 * string rather than invoice data.
 */
package com.dalteria.viviscilla.apiCommunication.services.parking.invoice;

import android.content.Context;

public interface OnInvoiceReadyCallback {

    void getInvoice(Context context, long id, OnInvoiceReady listener);

    interface OnInvoiceReady {
        void OnInvoiceSuccess(String message);

        void OnInvoiceServiceError(String error);
    }
}
