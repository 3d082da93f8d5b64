/*
 * Hotspot SSID and password as strings, read-only.
 */
package com.dalteria.viviscilla.model;

public class Wifi {

    private String hotspot_ssid;
    private String hotspot_password;

    public String getHotspot_ssid() {
        return hotspot_ssid;
    }

    public String getHotspot_password() {
        return hotspot_password;
    }

}
