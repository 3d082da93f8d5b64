/*
 * Maps Pole to the POLE table with CODE as key. It has no relations and no attachEntity override,
 * so loaded poles carry no session. As in the other DAOs, Properties, createTable, the bind
 * indices and the cursor offsets follow one column order.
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

/** DAO per la tabella "POLE". */
public class PoleDao extends AbstractDao<Pole, Long> {

    public static final String TABLENAME = "POLE";

    public static class Properties {
        public final static Property Code = new Property(0, Long.class, "code", true, "CODE");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Latitude = new Property(2, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(3, double.class, "longitude", false, "LONGITUDE");
    }

    public PoleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "CODE" INTEGER PRIMARY KEY is SQLite's rowid, so a pole inserted with a null code is
        // numbered by the database, while a supplied code is stored as given and a duplicate
        // conflicts with the existing row.
        db.execSQL("CREATE TABLE " + constraint + "\"POLE\" (" +
                "\"CODE\" INTEGER PRIMARY KEY," +
                "\"NAME\" TEXT," +
                "\"LATITUDE\" REAL NOT NULL," +
                "\"LONGITUDE\" REAL NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POLE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Pole entity) {
        // Clearing makes a null code or name bind as NULL instead of the last pole's values.
        stmt.clearBindings();
        Long code = entity.getCode();
        if (code != null) {
            stmt.bindLong(1, code);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // Always bound, matching the NOT NULL coordinate columns.
        stmt.bindDouble(3, entity.getLatitude());
        stmt.bindDouble(4, entity.getLongitude());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Pole entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Pole readEntity(Cursor cursor, int offset) {
        // Code and name are null-checked; the coordinates, being NOT NULL, are read directly.
        return new Pole(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.getDouble(offset + 2),
            cursor.getDouble(offset + 3));
    }

    @Override
    public void readEntity(Cursor cursor, Pole entity, int offset) {
        entity.setCode(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLatitude(cursor.getDouble(offset + 2));
        entity.setLongitude(cursor.getDouble(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Pole entity, long rowId) {
        // Writes SQLite's rowid into code; e.g. if the largest code in the table is 9, an insert
        // with a null code normally gets 10.
        entity.setCode(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Pole entity) {
        return entity != null ? entity.getCode() : null;
    }

    @Override
    public boolean hasKey(Pole entity) {
        // A null pole throws here, while getKey returns null for it.
        return entity.getCode() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
