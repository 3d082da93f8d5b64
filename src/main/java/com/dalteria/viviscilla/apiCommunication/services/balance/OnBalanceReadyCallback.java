/*
 * Contract for a balance request that takes a Context; OnBalanceReady receives the balance as a
 * string or an error message.
 */
package com.dalteria.viviscilla.apiCommunication.services.balance;

import android.content.Context;

public interface OnBalanceReadyCallback {

    void getBalance(Context context, OnBalanceReady listener);

    interface OnBalanceReady {
        void OnBalanceSuccess(String balance);

        void OnBalanceServiceError(String error);
    }
}
