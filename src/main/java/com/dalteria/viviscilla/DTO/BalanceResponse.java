/*
 * Carries a single string under data, readable only through its getter.
 */
package com.dalteria.viviscilla.DTO;

public class BalanceResponse {

    private String data;

    public String getData() {
        return data;
    }

}
