/*
 * Maps Point to the POINT table and answers the per-zone lookup behind a to-many relation on
 * zoneId. Properties, createTable, the bind indices (ordinal+1) and the cursor offsets
 * (offset+ordinal) share one column order, so they change together. The key is a rowid-backed Long
 * that SQLite assigns when the id is null and updateKeyAfterInsert copies back into the entity.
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
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/** DAO per la tabella "POINT". */
public class PointDao extends AbstractDao<Point, Long> {

    public static final String TABLENAME = "POINT";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Latitude = new Property(1, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, double.class, "longitude", false, "LONGITUDE");
        public final static Property ZoneId = new Property(3, Long.class, "zoneId", false, "ZONE_ID");
    }

    /**
     * Built once under the lock in _queryZone_Points and reused with a new parameter on each call.
     */
    private Query<Point> zone_PointsQuery;

    public PointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id" INTEGER PRIMARY KEY is the rowid, so inserting with a null id gets a new key;
        // coordinates are NOT NULL, while ZONE_ID may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"POINT\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"LATITUDE\" REAL NOT NULL," +
                "\"LONGITUDE\" REAL NOT NULL," +
                "\"ZONE_ID\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POINT\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Point entity) {
        // Clears the reused statement so a null id or zoneId binds as NULL rather than a previous
        // value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Coordinates are bound unconditionally; a Point never given coordinates stores 0.0, 0.0.
        stmt.bindDouble(2, entity.getLatitude());
        stmt.bindDouble(3, entity.getLongitude());
        Long zoneId = entity.getZoneId();
        if (zoneId != null) {
            stmt.bindLong(4, zoneId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Point entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Point readEntity(Cursor cursor, int offset) {
        // Coordinates are read with no isNull check because their columns are NOT NULL.
        return new Point(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.getDouble(offset + 1),
            cursor.getDouble(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    public void readEntity(Cursor cursor, Point entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.getDouble(offset + 1));
        entity.setLongitude(cursor.getDouble(offset + 2));
        entity.setZoneId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(Point entity, long rowId) {
        // Copies SQLite's rowid into the entity so later updates find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Point entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Point entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Interna: le righe della relazione to-many Zone.points */
    public List<Point> _queryZone_Points(Long zoneId) {
        synchronized (this) {
            if (zone_PointsQuery == null) {
                QueryBuilder<Point> queryBuilder = queryBuilder();
                // eq(null) only reserves the single parameter that setParameter fills below.
                queryBuilder.where(Properties.ZoneId.eq(null));
                zone_PointsQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own query instance, so setting zoneId cannot race with another
        // thread; e.g. zoneId 7 lists every point with ZONE_ID 7.
        Query<Point> query = zone_PointsQuery.forCurrentThread();
        query.setParameter(0, zoneId);
        return query.list();
    }

}
