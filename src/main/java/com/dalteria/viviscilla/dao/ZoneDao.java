/*
 * Maps Zone's four scalar fields to the ZONE table. Its nextPaymentPeriods and points lists have
 * no columns here; Zone queries them by id on first access, through the session this DAO attaches.
 * Like WalletDao, the constructor keeps the DaoSession and attachEntity hands it to each Zone the
 * DAO reads or writes. The Properties ordinals, bind indices one higher and cursor offsets must
 * stay aligned across bindValues and both readEntity overloads.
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

/** DAO per la tabella "ZONE". */
public class ZoneDao extends AbstractDao<Zone, Long> {

    public static final String TABLENAME = "ZONE";

    /**
     * Only the four scalar fields appear here; the list fields have no Property and no column.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Color = new Property(3, String.class, "color", false, "COLOR");
    }

    /**
     * Kept so attachEntity can pass it to each Zone.
     */
    private DaoSession daoSession;

    public ZoneDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id as INTEGER PRIMARY KEY aliases SQLite's rowid; the other columns are nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"ZONE\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"CODE\" TEXT," +
                "\"NAME\" TEXT," +
                "\"COLOR\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ZONE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Zone entity) {
        // Clears bindings left on the reused statement, so null fields skipped below end up NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(2, code);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(4, color);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Zone entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * Without the session passed here, Zone.getPoints and getNextPaymentPeriods throw whenever
     * their list is still null.
     */
    @Override
    protected final void attachEntity(Zone entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Zone readEntity(Cursor cursor, int offset) {
        // The four-argument constructor leaves both lists null, so each is loaded on first access.
        return new Zone(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    public void readEntity(Cursor cursor, Zone entity, int offset) {
        // Refreshing in place does not reset the lists, so lists already loaded stay as they were.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setColor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Zone entity, long rowId) {
        // Example: a Zone inserted with id null and stored as row 3 gets id 3. The id is what
        // Zone's list queries filter on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Zone entity) {
        // Returns null for a null entity and for an entity not yet inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Zone entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
