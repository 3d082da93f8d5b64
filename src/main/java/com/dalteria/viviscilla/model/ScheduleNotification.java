/*
 * A scheduled notification's id, date as a long, message and type, all fixed by the constructor
 * and read-only afterwards.
 */
package com.dalteria.viviscilla.model;

public class ScheduleNotification {

    private long identificator;
    private long date;
    private String message;
    private String type;

    public long getIdentificator() {
        return identificator;
    }

    public long getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    /**
     * The arguments come in field order: identificator, date, message, type.
     */
    public ScheduleNotification(long identificator, long date, String message, String type) {
        this.identificator = identificator;
        this.date = date;
        this.message = message;
        this.type = type;
    }

}
