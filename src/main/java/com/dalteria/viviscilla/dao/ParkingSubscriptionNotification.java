/*
 * Holds one scheduled notification row for a subscription: a caller-supplied string id, the owning
 * subscription's id, an optional active flag, a date and a message.
 * ParkingSubscriptionNotificationDao stores it, and its query on parkingSubscriptionId fills
 * ParkingSubscription.getSchedule_notifications.
 */
package com.dalteria.viviscilla.dao;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class ParkingSubscriptionNotification {

    /**
     * Primary key as given; nothing here generates it, and the table rejects null.
     */
    private String notification_id;
    /**
     * Links the row to a subscription id; rows with null belong to none.
     */
    private Long parkingSubscriptionId;
    /**
     * Three states, stored as 1, 0 or NULL.
     */
    private Boolean active;
    /**
     * Primitive, so a date never set is 0.
     */
    private long date;
    private String message;

    public ParkingSubscriptionNotification() {
    }

    public ParkingSubscriptionNotification(String notification_id, Long parkingSubscriptionId, Boolean active, long date, String message) {
        this.notification_id = notification_id;
        this.parkingSubscriptionId = parkingSubscriptionId;
        this.active = active;
        this.date = date;
        this.message = message;
    }

    public String getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    public Long getParkingSubscriptionId() {
        return parkingSubscriptionId;
    }

    public void setParkingSubscriptionId(Long parkingSubscriptionId) {
        this.parkingSubscriptionId = parkingSubscriptionId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
