/*
 * Maps Vehicles to the VEHICLES table. AbstractDao calls bindValues on writes, readKey and
 * readEntity on reads, and updateKeyAfterInsert after an insert. The Properties ordinals, the
 * 1-based bind indices and the cursor offsets must stay aligned. All four columns are nullable, so
 * each field is bound only when non-null and read back through an isNull check.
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

/** DAO per la tabella "VEHICLES". */
public class VehiclesDao extends AbstractDao<Vehicles, Long> {

    public static final String TABLENAME = "VEHICLES";

    /**
     * The ordinal is the cursor offset and one less than the bind index; the last argument is the
     * SQL column name.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        /**
         * The field licensePlate is stored in LICENSE_PLATE, so raw SQL must use the column name.
         */
        public final static Property LicensePlate = new Property(2, String.class, "licensePlate", false, "LICENSE_PLATE");
        public final static Property Status = new Property(3, String.class, "status", false, "STATUS");
    }

    public VehiclesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert with a null id gets a
        // new key.
        db.execSQL("CREATE TABLE " + constraint + "\"VEHICLES\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"NAME\" TEXT," +
                "\"LICENSE_PLATE\" TEXT," +
                "\"STATUS\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VEHICLES\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Vehicles entity) {
        // Statements are reused, so bindings are cleared first; a skipped null field then becomes
        // NULL rather than the previous row's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String licensePlate = entity.getLicensePlate();
        if (licensePlate != null) {
            stmt.bindString(3, licensePlate);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Vehicles entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Vehicles readEntity(Cursor cursor, int offset) {
        // Three adjacent String parameters mean a mismatch between this order and the offsets
        // would still compile.
        return new Vehicles(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    public void readEntity(Cursor cursor, Vehicles entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLicensePlate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Vehicles entity, long rowId) {
        // Example: a Vehicles inserted with id null and stored as row 42 gets id 42, and 42 is
        // returned.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Vehicles entity) {
        // Returns null for a null entity and for an entity not yet inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Vehicles entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
