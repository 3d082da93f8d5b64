/*
 * Wraps one nullable Long suspension date, set only by the constructor.
 */
package com.dalteria.viviscilla.model;

public class Suspension {

    private Long suspension_date;

    public Long getSuspension_date() {
        return suspension_date;
    }

    public Suspension(Long suspension_date) {
        this.suspension_date = suspension_date;
    }

}
