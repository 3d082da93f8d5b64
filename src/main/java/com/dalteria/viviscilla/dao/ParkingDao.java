/*
 * Maps Parking objects to the PARKING table through greenDAO's AbstractDao, keyed by the Long _id
 * column. Alongside the usual column binding and cursor reading, it keeps the DaoSession passed to
 * its constructor and hands it to each attached entity. That session is what lets
 * Parking.getVehicle and Parking.getParkingZone load related rows. The vehicle and zone links are
 * stored only as the ids VEHICLE_ID and PARKING_ZONE_ID. Primitive fields map to NOT NULL columns
 * and are always bound, while wrapper and String fields may be NULL.
 */
package com.dalteria.viviscilla.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO per la tabella "PARKING". */
public class ParkingDao extends AbstractDao<Parking, Long> {

    public static final String TABLENAME = "PARKING";

    /**
     * Each position is the cursor offset used in readEntity and one less than the bind index. For
     * example, Latitude is offset 8 and bind index 9.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Status = new Property(1, String.class, "status", false, "STATUS");
        public final static Property StartDate = new Property(2, long.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(3, long.class, "endDate", false, "END_DATE");
        public final static Property EstimatedCost = new Property(4, Float.class, "estimatedCost", false, "ESTIMATED_COST");
        public final static Property ActualCost = new Property(5, float.class, "actualCost", false, "ACTUAL_COST");
        public final static Property Refund = new Property(6, float.class, "refund", false, "REFUND");
        public final static Property Address = new Property(7, String.class, "address", false, "ADDRESS");
        public final static Property Latitude = new Property(8, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(9, double.class, "longitude", false, "LONGITUDE");
        public final static Property VehicleId = new Property(10, Long.class, "vehicleId", false, "VEHICLE_ID");
        public final static Property ParkingZoneId = new Property(11, Long.class, "parkingZoneId", false, "PARKING_ZONE_ID");
    }

    /**
     * The session kept for attachEntity, which passes it into each Parking for lazy loading of
     * related objects.
     */
    private DaoSession daoSession;

    public ParkingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // START_DATE, END_DATE, ACTUAL_COST, REFUND, LATITUDE and LONGITUDE are NOT NULL because
        // their fields are primitives. The two id columns are plain INTEGERs, resolved to objects
        // only by Parking's getters.
        db.execSQL("CREATE TABLE " + constraint + "\"PARKING\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"STATUS\" TEXT," +
                "\"START_DATE\" INTEGER NOT NULL," +
                "\"END_DATE\" INTEGER NOT NULL," +
                "\"ESTIMATED_COST\" REAL," +
                "\"ACTUAL_COST\" REAL NOT NULL," +
                "\"REFUND\" REAL NOT NULL," +
                "\"ADDRESS\" TEXT," +
                "\"LATITUDE\" REAL NOT NULL," +
                "\"LONGITUDE\" REAL NOT NULL," +
                "\"VEHICLE_ID\" INTEGER," +
                "\"PARKING_ZONE_ID\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PARKING\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Parking entity) {
        // The statement is reused, so clearing turns each skipped null field into NULL instead of
        // a stale value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(2, status);
        }
        stmt.bindLong(3, entity.getStartDate());
        stmt.bindLong(4, entity.getEndDate());
        Float estimatedCost = entity.getEstimatedCost();
        if (estimatedCost != null) {
            // The nullable Float is widened to double only when present. A null cost stays NULL
            // rather than becoming 0.
            stmt.bindDouble(5, estimatedCost);
        }
        stmt.bindDouble(6, entity.getActualCost());
        stmt.bindDouble(7, entity.getRefund());
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(8, address);
        }
        // Coordinates are doubles and bind without narrowing, unlike the float costs.
        stmt.bindDouble(9, entity.getLatitude());
        stmt.bindDouble(10, entity.getLongitude());
        Long vehicleId = entity.getVehicleId();
        if (vehicleId != null) {
            stmt.bindLong(11, vehicleId);
        }
        Long parkingZoneId = entity.getParkingZoneId();
        if (parkingZoneId != null) {
            stmt.bindLong(12, parkingZoneId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Parking entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * greenDAO calls this when an entity is read, inserted or loaded from its identity scope.
     * Injecting the session here is what keeps Parking's lazy getters from throwing "Entity is
     * detached".
     */
    @Override
    protected final void attachEntity(Parking entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Parking readEntity(Cursor cursor, int offset) {
        // Offsets 2, 3, 5, 6, 8 and 9 are NOT NULL and read directly. The others check isNull so
        // that a NULL column becomes null instead of 0.
        return new Parking(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.getLong(offset + 2),
            cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4),
            cursor.getFloat(offset + 5),
            cursor.getFloat(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.getDouble(offset + 8),
            cursor.getDouble(offset + 9),
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10),
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
    }

    @Override
    public void readEntity(Cursor cursor, Parking entity, int offset) {
        // Updates an existing object in place. The id fields change, but the cached related
        // objects do not; Parking's getters notice the changed ids and reload on next access.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatus(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStartDate(cursor.getLong(offset + 2));
        entity.setEndDate(cursor.getLong(offset + 3));
        entity.setEstimatedCost(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setActualCost(cursor.getFloat(offset + 5));
        entity.setRefund(cursor.getFloat(offset + 6));
        entity.setAddress(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLatitude(cursor.getDouble(offset + 8));
        entity.setLongitude(cursor.getDouble(offset + 9));
        entity.setVehicleId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setParkingZoneId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(Parking entity, long rowId) {
        // The row id becomes the primary key. For example, a Parking inserted without an id into
        // row 40 gets id 40.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Parking entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Parking entity) {
        // Unlike getKey, this dereferences the entity, so the entity must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
