/*
 * Keeps one shared, lazily created holder for the parking flow's chosen position, address, zone
 * and vehicle, so the flow's pages can read what another page set. deleteInstance discards it, and
 * the next getInstance returns a new holder with every field null. Callers still holding the old
 * reference keep its values.
 */
package com.dalteria.viviscilla.mainFragment.parking;

import com.dalteria.viviscilla.dao.Vehicles;
import com.dalteria.viviscilla.dao.Zone;
import com.google.android.gms.maps.model.LatLng;

/** Quello che l'utente ha scelto nel flusso di sosta: posizione, indirizzo, zona e veicolo. */
public class AddressDataSingleton {

    private static AddressDataSingleton instance;

    private LatLng position;
    private String address;
    private Zone zone;
    private Vehicles vehicle;

    /**
     * Synchronized, so two threads calling it at once get the same instance.
     */
    public static synchronized AddressDataSingleton getInstance() {
        if (instance == null) {
            instance = new AddressDataSingleton();
        }
        return instance;
    }

    public static synchronized void deleteInstance() {
        instance = null;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Zone getZone() {
        return zone;
    }

    public void setZone(Zone zone) {
        this.zone = zone;
    }

    public Vehicles getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicles vehicle) {
        this.vehicle = vehicle;
    }
}
