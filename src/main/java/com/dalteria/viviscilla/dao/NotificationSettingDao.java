/*
 * Maps NotificationSetting objects to the NOTIFICATION_SETTING table through greenDAO's
 * AbstractDao, keyed by the Long _id column. Every column is nullable, so each field is bound only
 * when non-null and each read checks isNull first. The Boolean flag has no SQL boolean type, so it
 * is stored as an integer and converted in both directions.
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

/** DAO per la tabella "NOTIFICATION_SETTING". */
public class NotificationSettingDao extends AbstractDao<NotificationSetting, Long> {

    public static final String TABLENAME = "NOTIFICATION_SETTING";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MissingMinutes = new Property(1, Integer.class, "missingMinutes", false, "MISSING_MINUTES");
        public final static Property Active = new Property(2, Boolean.class, "active", false, "ACTIVE");
        public final static Property Message = new Property(3, String.class, "message", false, "MESSAGE");
    }

    public NotificationSettingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ACTIVE is an INTEGER column holding 1 or 0, or NULL when the flag is unset.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION_SETTING\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"MISSING_MINUTES\" INTEGER," +
                "\"ACTIVE\" INTEGER," +
                "\"MESSAGE\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION_SETTING\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NotificationSetting entity) {
        // Clearing first keeps values from a previous use of the statement out of this row;
        // skipped nulls then bind as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Integer missingMinutes = entity.getMissingMinutes();
        if (missingMinutes != null) {
            // The Integer is widened to long, which SQLite stores in an INTEGER column without
            // loss.
            stmt.bindLong(2, missingMinutes);
        }
        Boolean active = entity.getActive();
        if (active != null) {
            // true becomes 1 and false becomes 0. The reads below reverse this with getShort != 0.
            stmt.bindLong(3, active ? 1L: 0L);
        }
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(4, message);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NotificationSetting entity) {
        // stessi valori della versione per DatabaseStatement
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NotificationSetting readEntity(Cursor cursor, int offset) {
        // Offset 2 turns any non-zero stored value into true. For example, 1 gives true, 0 gives
        // false, and NULL gives null instead of false.
        return new NotificationSetting(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0,
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    public void readEntity(Cursor cursor, NotificationSetting entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMissingMinutes(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setActive(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setMessage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(NotificationSetting entity, long rowId) {
        // The assigned row id is the primary key. A setting inserted without an id takes the new
        // row's id here.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NotificationSetting entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(NotificationSetting entity) {
        // Unlike getKey, this does not accept a null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
