/*
 * A wallet entry for one purchased ticket: owner and order ids, status, QR code, validator id,
 * lifecycle timestamps as Longs, the ticket, and its scheduled notifications. Only the
 * notification list can be replaced from outside.
 */
package com.dalteria.viviscilla.model;

import com.dalteria.viviscilla.dao.Ticket;
import java.util.ArrayList;

public class WalletWithScheduleNotification {

    private Long id;
    private Long user_id;
    private String status;
    private Long order_id;
    private String qr_code;
    private String validator_udid;
    /**
     * Boxed Longs, so any of these times can be null, unlike a primitive long.
     */
    private Long purchased_at;
    private Long validated_at;
    private Long expired_at;
    private Long suspended_at;
    private ArrayList<ScheduleNotification> schedule_notification;
    private Ticket ticket;

    public Long getId() {
        return id;
    }

    public Long getUser_id() {
        return user_id;
    }

    public String getStatus() {
        return status;
    }

    public Long getOrder_id() {
        return order_id;
    }

    public String getQr_code() {
        return qr_code;
    }

    public String getValidator_udid() {
        return validator_udid;
    }

    public Long getPurchased_at() {
        return purchased_at;
    }

    public Long getValidated_at() {
        return validated_at;
    }

    public Long getExpired_at() {
        return expired_at;
    }

    public Long getSuspended_at() {
        return suspended_at;
    }

    public ArrayList<ScheduleNotification> getSchedule_notification() {
        return schedule_notification;
    }

    public void setSchedule_notification(ArrayList<ScheduleNotification> schedule_notification) {
        this.schedule_notification = schedule_notification;
    }

    /**
     * Plain accessor for the ticket field under a name that does not follow the get prefix.
     */
    public Ticket pickTicket() {
        return ticket;
    }

}
