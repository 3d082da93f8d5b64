/*
 * Carries one Adv under data; it has no setter, so only deserialization fills it.
 */
package com.dalteria.viviscilla.DTO;

import com.dalteria.viviscilla.model.Adv;

public class AdvResponse {

    private Adv data;

    public Adv getData() {
        return data;
    }

}
