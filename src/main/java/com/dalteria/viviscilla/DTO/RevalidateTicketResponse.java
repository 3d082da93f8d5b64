/*
 * Carries one Wallet row under data, exposed only through its getter.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Wallet;

public class RevalidateTicketResponse {

    private Wallet data;

    public Wallet getData() {
        return data;
    }

}
