/*
 * Carries a list of plain strings under data, read through getData.
 */
package com.dalteria.viviscilla.DTO;

import java.util.List;

public class TypologyResponse {

    private List<String> data;

    public List<String> getData() {
        return data;
    }

}
