/*
 * Holds one notification rule: a number of minutes, an on/off flag and a message text. Every field
 * is a nullable wrapper so that an unset value stays null; NotificationSettingDao stores each null
 * as SQL NULL.
 */
package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class NotificationSetting {

    private Long id;
    private Integer missingMinutes;
    /**
     * Three states: null, true and false. In the table these become NULL, 1 and 0.
     */
    private Boolean active;
    private String message;

    public NotificationSetting() {
    }

    public NotificationSetting(Long id, Integer missingMinutes, Boolean active, String message) {
        this.id = id;
        this.missingMinutes = missingMinutes;
        this.active = active;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getMissingMinutes() {
        return missingMinutes;
    }

    public void setMissingMinutes(Integer missingMinutes) {
        this.missingMinutes = missingMinutes;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
