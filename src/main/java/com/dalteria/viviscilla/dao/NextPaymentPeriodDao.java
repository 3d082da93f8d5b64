/*
 * Maps NextPaymentPeriod objects to the NEXT_PAYMENT_PERIOD table through greenDAO's AbstractDao,
 * keyed by the Long _id column. The primitive fields (the dates and both costs) are always bound
 * and read without null checks, matching their NOT NULL columns. The nullable fields are bound
 * only when present and read back as null from NULL columns. It also answers the to-many query
 * that lists the periods whose ZONE_ID_FOR_NEXT_PAYMENT_PERIOD equals a given zone id. That query
 * is built once and shared, with a per-thread copy for each call.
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

/** DAO per la tabella "NEXT_PAYMENT_PERIOD". */
public class NextPaymentPeriodDao extends AbstractDao<NextPaymentPeriod, Long> {

    public static final String TABLENAME = "NEXT_PAYMENT_PERIOD";

    /**
     * Positions here are cursor offsets and one less than the bind indexes.
     * ZoneIdForNextPaymentPeriod is also used as the filter in the zone query below.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StartDate = new Property(1, long.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(2, long.class, "endDate", false, "END_DATE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property CostPerMinute = new Property(4, float.class, "costPerMinute", false, "COST_PER_MINUTE");
        public final static Property CostPerMinuteAfterFirstHour = new Property(5, float.class, "costPerMinuteAfterFirstHour", false, "COST_PER_MINUTE_AFTER_FIRST_HOUR");
        public final static Property ZoneIdForNextPaymentPeriod = new Property(6, Long.class, "zoneIdForNextPaymentPeriod", false, "ZONE_ID_FOR_NEXT_PAYMENT_PERIOD");
    }

    /**
     * Built lazily on the first zone lookup and reused afterwards. Access to it is guarded by
     * synchronizing on the DAO.
     */
    private Query<NextPaymentPeriod> zone_NextPaymentPeriodsQuery;

    public NextPaymentPeriodDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The dates are INTEGER and the costs REAL, all NOT NULL. Only DESCRIPTION and the zone id
        // may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"NEXT_PAYMENT_PERIOD\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"START_DATE\" INTEGER NOT NULL," +
                "\"END_DATE\" INTEGER NOT NULL," +
                "\"DESCRIPTION\" TEXT," +
                "\"COST_PER_MINUTE\" REAL NOT NULL," +
                "\"COST_PER_MINUTE_AFTER_FIRST_HOUR\" REAL NOT NULL," +
                "\"ZONE_ID_FOR_NEXT_PAYMENT_PERIOD\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEXT_PAYMENT_PERIOD\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NextPaymentPeriod entity) {
        // Clearing is needed because the statement is reused: a skipped nullable field must become
        // NULL, not the previous row's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getStartDate());
        stmt.bindLong(3, entity.getEndDate());
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
        // The floats are widened to double for binding and narrowed again by getFloat when read.
        // For example, 0.1f binds as about 0.10000000149 and reads back as 0.1f.
        stmt.bindDouble(5, entity.getCostPerMinute());
        stmt.bindDouble(6, entity.getCostPerMinuteAfterFirstHour());
        Long zoneIdForNextPaymentPeriod = entity.getZoneIdForNextPaymentPeriod();
        if (zoneIdForNextPaymentPeriod != null) {
            stmt.bindLong(7, zoneIdForNextPaymentPeriod);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NextPaymentPeriod entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NextPaymentPeriod readEntity(Cursor cursor, int offset) {
        // The columns at offsets 1, 2, 4 and 5 are NOT NULL, so they are read directly. Only
        // offsets 0, 3 and 6 need the null checks.
        return new NextPaymentPeriod(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.getLong(offset + 1),
            cursor.getLong(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.getFloat(offset + 4),
            cursor.getFloat(offset + 5),
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    public void readEntity(Cursor cursor, NextPaymentPeriod entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStartDate(cursor.getLong(offset + 1));
        entity.setEndDate(cursor.getLong(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCostPerMinute(cursor.getFloat(offset + 4));
        entity.setCostPerMinuteAfterFirstHour(cursor.getFloat(offset + 5));
        entity.setZoneIdForNextPaymentPeriod(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(NextPaymentPeriod entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NextPaymentPeriod entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(NextPaymentPeriod entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Interna: le righe della relazione to-many Zone.nextPaymentPeriods */
    public List<NextPaymentPeriod> _queryZone_NextPaymentPeriods(Long zoneIdForNextPaymentPeriod) {
        // The lock makes sure only one thread builds and publishes the shared query. Later calls
        // find it non-null and skip building.
        synchronized (this) {
            if (zone_NextPaymentPeriodsQuery == null) {
                QueryBuilder<NextPaymentPeriod> queryBuilder = queryBuilder();
                // eq(null) only creates the parameter slot. The real zone id is set into slot 0 on
                // each call.
                queryBuilder.where(Properties.ZoneIdForNextPaymentPeriod.eq(null));
                zone_NextPaymentPeriodsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting the
        // parameter does not race with other threads. For example, an argument of 7 lists rows
        // whose zone id column is 7.
        Query<NextPaymentPeriod> query = zone_NextPaymentPeriodsQuery.forCurrentThread();
        query.setParameter(0, zoneIdForNextPaymentPeriod);
        return query.list();
    }

}
