/*
 * Holds one vehicle record as a mutable bean: a nullable id and three text fields. VehiclesDao
 * either builds it through the four-argument constructor or fills it through the setters, and Gson
 * fills it from JSON.
 */
package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Vehicles {

    private Long id;
    private String name;
    private String licensePlate;
    private String status;

    public Vehicles() {
    }

    /**
     * Parameter order id, name, licensePlate, status must match VehiclesDao's cursor offsets 0 to
     * 3.
     */
    public Vehicles(Long id, String name, String licensePlate, String status) {
        this.id = id;
        this.name = name;
        this.licensePlate = licensePlate;
        this.status = status;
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

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
