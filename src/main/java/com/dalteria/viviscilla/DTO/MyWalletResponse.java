/*
 * Carries a list of Wallet rows under data and an error string beside it; both have getters only.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.dao.Wallet;
import java.util.List;

public class MyWalletResponse {

    private List<Wallet> data;
    private String error;

    public List<Wallet> getData() {
        return data;
    }

    public String getError() {
        return error;
    }

}
