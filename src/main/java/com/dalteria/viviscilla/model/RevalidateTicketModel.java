/*
 * Pairs a typology string with a Suspension, both settable; the suspension stays null until set.
 */
package com.dalteria.viviscilla.model;

public class RevalidateTicketModel {

    private String typology;
    private Suspension suspension;

    public String getTypology() {
        return typology;
    }

    public void setTypology(String typology) {
        this.typology = typology;
    }

    public Suspension getSuspension() {
        return suspension;
    }

    public void setSuspension(Suspension suspension) {
        this.suspension = suspension;
    }

}
