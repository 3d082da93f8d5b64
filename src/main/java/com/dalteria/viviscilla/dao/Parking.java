/*
 * Holds one parking session: its status, start and end times, costs and refund, address and
 * coordinates, and the ids of the vehicle and zone involved. Both related objects are loaded
 * lazily through the DaoSession that ParkingDao injects with __setDaoSession. Each getter caches
 * the loaded object together with the id it was loaded for, and reloads when the id field changes.
 * The setters for the related objects update the object, its id and the cached key together. The
 * pick methods read the cached field without any loading.
 */
package com.dalteria.viviscilla.dao;

import org.greenrobot.greendao.DaoException;

/** Entità e DAO greenDAO (stile generato): la stessa classe è letta anche da Gson dal JSON del server. */
public class Parking {

    private Long id;
    private String status;
    private long startDate;
    private long endDate;
    /**
     * estimatedCost is a Float and may be null, while actualCost and refund are primitives that
     * default to zero.
     */
    private Float estimatedCost;
    private float actualCost;
    private float refund;
    private String address;
    private double latitude;
    private double longitude;
    private Long vehicleId;
    private Long parkingZoneId;
    private Vehicles vehicle;
    /**
     * The id that vehicle was last loaded or set for. Being transient, it is skipped by Java
     * serialization and by Gson's default handling, so it starts as null on an object built from
     * JSON.
     */
    private transient Long vehicle__resolvedKey;
    private Zone parkingZone;
    private transient Long parkingZone__resolvedKey;
    /**
     * Null until ParkingDao attaches the entity. Without it, the lazy getters throw.
     */
    private transient DaoSession daoSession;

    public Parking() {
    }

    public Parking(Long id, String status, long startDate, long endDate, Float estimatedCost, float actualCost, float refund, String address, double latitude, double longitude, Long vehicleId, Long parkingZoneId) {
        this.id = id;
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
        this.estimatedCost = estimatedCost;
        this.actualCost = actualCost;
        this.refund = refund;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.vehicleId = vehicleId;
        this.parkingZoneId = parkingZoneId;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public Float getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(Float estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

    public float getActualCost() {
        return actualCost;
    }

    public void setActualCost(float actualCost) {
        this.actualCost = actualCost;
    }

    public float getRefund() {
        return refund;
    }

    public void setRefund(float refund) {
        this.refund = refund;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Long getParkingZoneId() {
        return parkingZoneId;
    }

    public void setParkingZoneId(Long parkingZoneId) {
        this.parkingZoneId = parkingZoneId;
    }

    /** Relazione to-one, risolta al primo accesso. */
    public Vehicles getVehicle() {
        Long __key = this.vehicleId;
        // The cache is used only while the resolved key equals vehicleId. For example, with
        // vehicleId 3 the first call loads vehicle 3 and later calls return it; after
        // setVehicleId(4) the keys differ and it reloads. An entity with no session throws even
        // when vehicle is already filled, because its resolved key is null.
        if (vehicle__resolvedKey == null || !vehicle__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock; only storing the object and key together is
            // synchronized, so readers never see one without the other.
            Vehicles vehicleNew = daoSession.getVehiclesDao().load(__key);
            synchronized (this) {
                vehicle = vehicleNew;
                vehicle__resolvedKey = __key;
            }
        }
        return vehicle;
    }

    public void setVehicle(Vehicles vehicle) {
        synchronized (this) {
            this.vehicle = vehicle;
            // Setting the object also rewrites vehicleId and the resolved key. The next getVehicle
            // then returns this object without a database load, and a null argument clears the id.
            vehicleId = vehicle == null ? null : vehicle.getId();
            vehicle__resolvedKey = vehicleId;
        }
    }

    /** Relazione to-one, risolta al primo accesso. */
    public Zone getParkingZone() {
        Long __key = this.parkingZoneId;
        if (parkingZone__resolvedKey == null || !parkingZone__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Zone parkingZoneNew = daoSession.getZoneDao().load(__key);
            synchronized (this) {
                parkingZone = parkingZoneNew;
                parkingZone__resolvedKey = __key;
            }
        }
        return parkingZone;
    }

    public void setParkingZone(Zone parkingZone) {
        synchronized (this) {
            this.parkingZone = parkingZone;
            parkingZoneId = parkingZone == null ? null : parkingZone.getId();
            parkingZone__resolvedKey = parkingZoneId;
        }
    }

    /** Il veicolo così come è arrivato dal server, senza passare dal database. */
    public Vehicles pickVehicle() {
        // Returns the current field as is, possibly null. It needs no session and never throws the
        // detached-entity exception.
        return vehicle;
    }

    /** La zona così come è arrivata dal server, senza passare dal database. */
    public Zone pickZone() {
        return parkingZone;
    }

}
