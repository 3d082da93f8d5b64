/*
 * Carries a WalletWithScheduleNotification under data and an error string beside it; callers read
 * both through getters only.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.WalletWithScheduleNotification;

public class ValidateTicketResponse {

    private WalletWithScheduleNotification data;
    private String error;

    public WalletWithScheduleNotification getData() {
        return data;
    }

    public String getError() {
        return error;
    }

}
