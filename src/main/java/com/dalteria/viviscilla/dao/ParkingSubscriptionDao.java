/*
 * Maps ParkingSubscription to the PARKING_SUBSCRIPTION table on top of greenDAO's AbstractDao.
 * Properties, the CREATE TABLE column list, the bind indices and the cursor offsets all follow one
 * column order: ordinal n is bound at index n+1 and read at offset+n. Adding or moving a column
 * therefore means changing all four together. Writes go through bindValues and reads through
 * readEntity and readKey, while attachEntity hands each managed entity the session its lazy
 * relation needs. The key is a nullable Long that SQLite assigns on insert and
 * updateKeyAfterInsert writes back.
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

/** DAO per la tabella "PARKING_SUBSCRIPTION". */
public class ParkingSubscriptionDao extends AbstractDao<ParkingSubscription, Long> {

    public static final String TABLENAME = "PARKING_SUBSCRIPTION";

    /**
     * Column metadata for query building; the first argument is the column position used
     * everywhere else, and the fourth marks the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Color = new Property(3, String.class, "color", false, "COLOR");
        public final static Property Status = new Property(4, String.class, "status", false, "STATUS");
        public final static Property Zone = new Property(5, String.class, "zone", false, "ZONE");
        public final static Property Description = new Property(6, String.class, "description", false, "DESCRIPTION");
        public final static Property Validity = new Property(7, String.class, "validity", false, "VALIDITY");
        public final static Property Cost = new Property(8, Float.class, "cost", false, "COST");
        public final static Property Start_at = new Property(9, Long.class, "start_at", false, "START_AT");
        public final static Property End_at = new Property(10, long.class, "end_at", false, "END_AT");
        public final static Property Purchased_at = new Property(11, long.class, "purchased_at", false, "PURCHASED_AT");
        public final static Property VehicleId = new Property(12, long.class, "vehicleId", false, "VEHICLE_ID");
    }

    /**
     * Kept only to hand to each attached entity in attachEntity.
     */
    private DaoSession daoSession;

    public ParkingSubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
     * against an existing schema does nothing instead of failing.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id" INTEGER PRIMARY KEY is SQLite's rowid alias, so inserting with a NULL id gets a
        // fresh key; the three primitive-backed columns are NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"PARKING_SUBSCRIPTION\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"TITLE\" TEXT," +
                "\"NAME\" TEXT," +
                "\"COLOR\" TEXT," +
                "\"STATUS\" TEXT," +
                "\"ZONE\" TEXT," +
                "\"DESCRIPTION\" TEXT," +
                "\"VALIDITY\" TEXT," +
                "\"COST\" REAL," +
                "\"START_AT\" INTEGER," +
                "\"END_AT\" INTEGER NOT NULL," +
                "\"PURCHASED_AT\" INTEGER NOT NULL," +
                "\"VEHICLE_ID\" INTEGER NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PARKING_SUBSCRIPTION\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ParkingSubscription entity) {
        // The statement is reused between entities; clearing first makes every field skipped below
        // bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite chooses the rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(4, color);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
        String zone = entity.getZone();
        if (zone != null) {
            stmt.bindString(6, zone);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(7, description);
        }
        String validity = entity.getValidity();
        if (validity != null) {
            stmt.bindString(8, validity);
        }
        Float cost = entity.getCost();
        if (cost != null) {
            // The Float is widened to double for the REAL column, e.g. 2.5f binds as 2.5.
            stmt.bindDouble(9, cost);
        }
        Long start_at = entity.getStart_at();
        if (start_at != null) {
            stmt.bindLong(10, start_at);
        }
        // Primitive fields are bound unconditionally, so an end time never set is stored as 0, not
        // NULL.
        stmt.bindLong(11, entity.getEnd_at());
        stmt.bindLong(12, entity.getPurchased_at());
        stmt.bindLong(13, entity.getVehicleId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ParkingSubscription entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(ParkingSubscription entity) {
        // The base class registers the entity first, then the session is injected so
        // getSchedule_notifications can query later.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which is non-zero when they
        // follow other columns in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ParkingSubscription readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which is the column order; nullable
        // columns are tested with isNull first so NULL becomes null rather than a number.
        return new ParkingSubscription(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7),
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8),
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9),
            cursor.getLong(offset + 10),
            cursor.getLong(offset + 11),
            cursor.getLong(offset + 12));
    }

    @Override
    public void readEntity(Cursor cursor, ParkingSubscription entity, int offset) {
        // Overwrites every field of an existing instance from the current row in the same column
        // order as the constructor call above; greenDAO uses this path when refreshing a loaded
        // entity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setColor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setZone(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setValidity(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCost(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setStart_at(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setEnd_at(cursor.getLong(offset + 10));
        entity.setPurchased_at(cursor.getLong(offset + 11));
        entity.setVehicleId(cursor.getLong(offset + 12));
    }

    @Override
    protected final Long updateKeyAfterInsert(ParkingSubscription entity, long rowId) {
        // rowId is the value SQLite gave "_id"; storing it lets a later update or delete of the
        // same object target that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ParkingSubscription entity) {
        // Null-safe, whereas hasKey below dereferences the entity and throws NullPointerException
        // for null.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ParkingSubscription entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the DAO refresh loaded instances in place through the second
        // readEntity.
        return true;
    }

}
