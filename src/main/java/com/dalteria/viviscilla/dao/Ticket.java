/*
 * Holds one ticket type as a mutable bean with nine private fields, a no-argument constructor, an
 * all-fields constructor and a getter/setter pair per field. TicketDao builds instances through
 * the all-fields constructor when reading rows and refreshes existing ones through the setters.
 * Gson fills the snake_case fields straight from matching JSON keys. Serializable lets a Ticket be
 * written out with a Wallet that holds it.
 */
package com.dalteria.viviscilla.dao;

import java.io.Serializable;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Ticket implements Serializable {

    /**
     * Nullable row key: null until a server value or TicketDao.updateKeyAfterInsert sets it, and
     * hasKey tests exactly this null.
     */
    private Long id;
    private String name;
    private String price;
    private String description;
    private String typology;
    private String validity_period;
    /**
     * Primitive, so a value missing from the JSON stays 0 rather than null, which matches the NOT
     * NULL column in TICKET.
     */
    private int early_validation_flash_duration;
    private long max_validation_age;
    private String duration;

    /**
     * Used by readers that create an empty instance and fill it afterwards, such as Gson.
     */
    public Ticket() {
    }

    /**
     * Parameter order matches cursor offsets 0 to 8 in TicketDao.readEntity. Several adjacent
     * String parameters mean a reordering here still compiles but silently swaps columns.
     */
    public Ticket(Long id, String name, String price, String description, String typology, String validity_period, int early_validation_flash_duration, long max_validation_age, String duration) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.description = description;
        this.typology = typology;
        this.validity_period = validity_period;
        this.early_validation_flash_duration = early_validation_flash_duration;
        this.max_validation_age = max_validation_age;
        this.duration = duration;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTypology() {
        return typology;
    }

    public void setTypology(String typology) {
        this.typology = typology;
    }

    public String getValidity_period() {
        return validity_period;
    }

    public void setValidity_period(String validity_period) {
        this.validity_period = validity_period;
    }

    public int getEarly_validation_flash_duration() {
        return early_validation_flash_duration;
    }

    public void setEarly_validation_flash_duration(int early_validation_flash_duration) {
        this.early_validation_flash_duration = early_validation_flash_duration;
    }

    public long getMax_validation_age() {
        return max_validation_age;
    }

    public void setMax_validation_age(long max_validation_age) {
        this.max_validation_age = max_validation_age;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

}
