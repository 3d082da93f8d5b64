/*
 * Maps ParkingSubscriptionNotification to its table and serves the query behind
 * ParkingSubscription's lazy notification list. Unlike the other DAOs here, the key is a
 * caller-supplied string, so inserts need it set and updateKeyAfterInsert ignores the SQLite
 * rowid. Properties, createTable, bindValues and both readEntity methods must keep one column
 * order: ordinal n at bind index n+1 and cursor offset+n.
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

/** DAO per la tabella "PARKING_SUBSCRIPTION_NOTIFICATION". */
public class ParkingSubscriptionNotificationDao extends AbstractDao<ParkingSubscriptionNotification, String> {

    public static final String TABLENAME = "PARKING_SUBSCRIPTION_NOTIFICATION";

    public static class Properties {
        public final static Property Notification_id = new Property(0, String.class, "notification_id", true, "NOTIFICATION_ID");
        public final static Property ParkingSubscriptionId = new Property(1, Long.class, "parkingSubscriptionId", false, "PARKING_SUBSCRIPTION_ID");
        public final static Property Active = new Property(2, Boolean.class, "active", false, "ACTIVE");
        public final static Property Date = new Property(3, long.class, "date", false, "DATE");
        public final static Property Message = new Property(4, String.class, "message", false, "MESSAGE");
    }

    /**
     * Built on first use and shared by all subscriptions; only its parameter changes per call.
     */
    private Query<ParkingSubscriptionNotification> parkingSubscription_Schedule_notificationsQuery;

    public ParkingSubscriptionNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NOTIFICATION_ID is TEXT PRIMARY KEY NOT NULL, not a rowid alias, so inserting an entity
        // with a null id fails the constraint instead of getting a key.
        db.execSQL("CREATE TABLE " + constraint + "\"PARKING_SUBSCRIPTION_NOTIFICATION\" (" +
                "\"NOTIFICATION_ID\" TEXT PRIMARY KEY NOT NULL," +
                "\"PARKING_SUBSCRIPTION_ID\" INTEGER," +
                "\"ACTIVE\" INTEGER," +
                "\"DATE\" INTEGER NOT NULL," +
                "\"MESSAGE\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PARKING_SUBSCRIPTION_NOTIFICATION\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ParkingSubscriptionNotification entity) {
        // Clearing first turns every skipped field into NULL instead of a leftover from the
        // previous entity.
        stmt.clearBindings();
        String notification_id = entity.getNotification_id();
        if (notification_id != null) {
            stmt.bindString(1, notification_id);
        }
        Long parkingSubscriptionId = entity.getParkingSubscriptionId();
        if (parkingSubscriptionId != null) {
            stmt.bindLong(2, parkingSubscriptionId);
        }
        Boolean active = entity.getActive();
        if (active != null) {
            // Booleans become 1 or 0 in the INTEGER column; null stays NULL.
            stmt.bindLong(3, active ? 1L: 0L);
        }
        // Always bound, so a date never set is stored as 0.
        stmt.bindLong(4, entity.getDate());
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(5, message);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ParkingSubscriptionNotification entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public ParkingSubscriptionNotification readEntity(Cursor cursor, int offset) {
        // The active column is read as a short and any non-zero value counts as true, so a stored
        // 2 also gives true; NULL stays null.
        return new ParkingSubscriptionNotification(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0,
            cursor.getLong(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    public void readEntity(Cursor cursor, ParkingSubscriptionNotification entity, int offset) {
        entity.setNotification_id(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setParkingSubscriptionId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setActive(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setDate(cursor.getLong(offset + 3));
        entity.setMessage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final String updateKeyAfterInsert(ParkingSubscriptionNotification entity, long rowId) {
        // The key existed before the insert, so the rowid argument is ignored and the current id
        // is returned.
        return entity.getNotification_id();
    }

    @Override
    public String getKey(ParkingSubscriptionNotification entity) {
        return entity != null ? entity.getNotification_id() : null;
    }

    @Override
    public boolean hasKey(ParkingSubscriptionNotification entity) {
        return entity.getNotification_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Interna: le righe della relazione to-many ParkingSubscription.schedule_notifications */
    public List<ParkingSubscriptionNotification> _queryParkingSubscription_Schedule_notifications(Long parkingSubscriptionId) {
        // The lock guards only the one-time build, so concurrent first calls cannot create two
        // queries.
        synchronized (this) {
            if (parkingSubscription_Schedule_notificationsQuery == null) {
                QueryBuilder<ParkingSubscriptionNotification> queryBuilder = queryBuilder();
                // eq(null) is a placeholder that reserves one bound parameter; the real value is
                // set on each call below.
                queryBuilder.where(Properties.ParkingSubscriptionId.eq(null));
                parkingSubscription_Schedule_notificationsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's copy of the query, so setting the parameter
        // cannot interfere with another thread using the shared query.
        Query<ParkingSubscriptionNotification> query = parkingSubscription_Schedule_notificationsQuery.forCurrentThread();
        query.setParameter(0, parkingSubscriptionId);
        // Example: parkingSubscriptionId 42 returns every row whose PARKING_SUBSCRIPTION_ID is 42;
        // no ORDER BY is added.
        return query.list();
    }

}
