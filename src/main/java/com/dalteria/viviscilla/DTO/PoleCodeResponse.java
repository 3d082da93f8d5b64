/*
 * Carries a list of Long values under data, read through getData.
 */
package com.dalteria.viviscilla.DTO;

import java.util.List;

public class PoleCodeResponse {

    private List<Long> data;

    public List<Long> getData() {
        return data;
    }

}
