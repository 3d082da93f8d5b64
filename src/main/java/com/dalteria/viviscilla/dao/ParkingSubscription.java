/*
 * Holds one parking subscription row plus two lists that the table does not store.
 * ParkingSubscriptionDao fills the scalar fields through the full constructor or the setters. It
 * also calls __setDaoSession when it attaches an instance, which is what lets
 * getSchedule_notifications load its rows lazily through ParkingSubscriptionNotificationDao. An
 * instance built any other way has no session, so that getter works for it only if the list was
 * already assigned.
 */
package com.dalteria.viviscilla.dao;

import java.util.List;
import org.greenrobot.greendao.DaoException;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class ParkingSubscription {

    /**
     * Null until the row is inserted; the DAO then writes the assigned rowid back through setId,
     * and the lazy notification query filters on this value.
     */
    private Long id;
    private String title;
    private String name;
    private String color;
    private String status;
    private String zone;
    private String description;
    private String validity;
    /**
     * Boxed so a missing cost stays null; stored in a REAL column by widening to double and read
     * back with getFloat.
     */
    private Float cost;
    /**
     * Nullable, unlike end_at and purchased_at, whose primitive types map to NOT NULL columns and
     * default to 0 when never set.
     */
    private Long start_at;
    private long end_at;
    private long purchased_at;
    private long vehicleId;
    /**
     * No constructor argument or setter assigns this list, and the DAO neither binds nor reads it,
     * so it is never persisted.
     */
    private List<Vehicles> vehicles;
    private List<ParkingSubscriptionNotification> schedule_notifications;
    /**
     * Transient, so Java serialization and Gson's default settings skip it.
     */
    private transient DaoSession daoSession;

    public ParkingSubscription() {
    }

    public ParkingSubscription(Long id, String title, String name, String color, String status, String zone, String description, String validity, Float cost, Long start_at, long end_at, long purchased_at, long vehicleId) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.color = color;
        this.status = status;
        this.zone = zone;
        this.description = description;
        this.validity = validity;
        this.cost = cost;
        this.start_at = start_at;
        this.end_at = end_at;
        this.purchased_at = purchased_at;
        this.vehicleId = vehicleId;
    }

    /** chiamato dal DAO quando l'entità viene letta o scritta */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public Float getCost() {
        return cost;
    }

    public void setCost(Float cost) {
        this.cost = cost;
    }

    public Long getStart_at() {
        return start_at;
    }

    public void setStart_at(Long start_at) {
        this.start_at = start_at;
    }

    public long getEnd_at() {
        return end_at;
    }

    public void setEnd_at(long end_at) {
        this.end_at = end_at;
    }

    public long getPurchased_at() {
        return purchased_at;
    }

    public void setPurchased_at(long purchased_at) {
        this.purchased_at = purchased_at;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public List<Vehicles> getVehicles() {
        return vehicles;
    }

    /** Relazione to-many, risolta al primo accesso se non arriva già dal JSON. */
    public List<ParkingSubscriptionNotification> getSchedule_notifications() {
        // Once the field is non-null it is returned as is; nothing in this class clears it, so
        // rows added later are not seen by this instance.
        if (schedule_notifications == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // An instance that was never attached, such as one built with the no-arg
                // constructor, cannot resolve the relation.
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query; the lock below keeps
            // only the first result, and both callers return that same list.
            List<ParkingSubscriptionNotification> schedule_notificationsNew = daoSession.getParkingSubscriptionNotificationDao()._queryParkingSubscription_Schedule_notifications(id);
            synchronized (this) {
                if (schedule_notifications == null) {
                    schedule_notifications = schedule_notificationsNew;
                }
            }
        }
        return schedule_notifications;
    }

}
